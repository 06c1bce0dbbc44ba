/*
 * Holds one BI report record, the widest of these models: type, owner, timestamps, four string
 * arrays of related keys, a parent folder key, an int access count, a JSONObject of permissions, a
 * source URL, a description and a sqls string, beside the inherited key and name. Every field is
 * read and written through a plain accessor pair with no checks, and toString lists all of them in
 * a single StringBuilder chain.
 */
package com.raltaro.api.models.gbm;

import java.util.Arrays;

import org.json.simple.JSONObject;

/**
 * BI Report Object
 */
public class BIReport extends BIBase {

  private String report_type;
  private String owner;
  private String created_at;
  private String last_updated;
  /**
   * Links to sub-reports, dimensions, measures and data sources are kept as arrays of key strings,
   * not object references; nothing here confirms those keys exist.
   */
  private String[] sub_report_keys;
  private String[] dimension_keys;
  private String[] measure_keys;
  private String parent_folder_key;
  private String[] data_source_keys;
  /**
   * An int, so it reads 0 when never set and cannot hold null.
   */
  private int num_accesses;
  private JSONObject permissions;
  private String source_url;
  private String description_at_source;
  /**
   * Held as one String; this class does not split or inspect it.
   */
  private String sqls;

  public BIReport() {}

  /**
   * Sets key and report_type; the arrays, other strings and permissions stay null and num_accesses
   * stays 0.
   */
  public BIReport(String key, String report_type) {
    this.key = key;
    this.report_type = report_type;
  }

  public String getReport_type() {
    return report_type;
  }
  public void setReport_type(String report_type) {
    this.report_type = report_type;
  }
  public String getOwner() {
    return owner;
  }
  public void setOwner(String owner) {
    this.owner = owner;
  }
  public String getCreated_at() {
    return created_at;
  }
  public void setCreated_at(String created_at) {
    this.created_at = created_at;
  }
  public String getLast_updated() {
    return last_updated;
  }
  public void setLast_updated(String last_updated) {
    this.last_updated = last_updated;
  }
  /**
   * Returns the stored array without copying, so element changes made by a caller show up in this
   * report; the matching setter keeps the caller's array the same way.
   */
  public String[] getSub_report_keys() {
    return sub_report_keys;
  }
  public void setSub_report_keys(String[] sub_report_keys) {
    this.sub_report_keys = sub_report_keys;
  }
  public String[] getDimension_keys() {
    return dimension_keys;
  }
  public void setDimension_keys(String[] dimension_keys) {
    this.dimension_keys = dimension_keys;
  }
  public String[] getMeasure_keys() {
    return measure_keys;
  }
  public void setMeasure_keys(String[] measure_keys) {
    this.measure_keys = measure_keys;
  }
  public String getParent_folder_key() {
    return parent_folder_key;
  }
  public void setParent_folder_key(String parent_folder_key) {
    this.parent_folder_key = parent_folder_key;
  }
  public String[] getData_source_keys() {
    return data_source_keys;
  }
  public void setData_source_keys(String[] data_source_keys) {
    this.data_source_keys = data_source_keys;
  }
  public int getNum_accesses() {
    return num_accesses;
  }
  public void setNum_accesses(int num_accesses) {
    this.num_accesses = num_accesses;
  }
  public JSONObject getPermissions() {
    return permissions;
  }
  public void setPermissions(JSONObject permissions) {
    this.permissions = permissions;
  }
  public String getSource_url() {
    return source_url;
  }
  public void setSource_url(String source_url) {
    this.source_url = source_url;
  }
  public String getDescription_at_source() {
    return description_at_source;
  }
  public void setDescription_at_source(String description_at_source) {
    this.description_at_source = description_at_source;
  }
  public String getSqls() {
    return sqls;
  }
  public void setSqls(String sqls) {
    this.sqls = sqls;
  }
  @Override
  public String toString() {
    // Each of the four arrays goes through Arrays.toString, e.g. measure_keys {"m1"} prints as
    // [m1] and an unset one as null; key and name are appended last.
    return new StringBuilder().append("BIReport [")
        .append("report_type=").append(report_type).append(", ")
        .append("owner=").append(owner).append(", ")
        .append("created_at=").append(created_at).append(", ")
        .append("last_updated=").append(last_updated).append(", ")
        .append("sub_report_keys=").append(Arrays.toString(sub_report_keys)).append(", ")
        .append("dimension_keys=").append(Arrays.toString(dimension_keys)).append(", ")
        .append("measure_keys=").append(Arrays.toString(measure_keys)).append(", ")
        .append("parent_folder_key=").append(parent_folder_key).append(", ")
        .append("data_source_keys=").append(Arrays.toString(data_source_keys)).append(", ")
        .append("num_accesses=").append(num_accesses).append(", ")
        .append("permissions=").append(permissions).append(", ")
        .append("source_url=").append(source_url).append(", ")
        .append("description_at_source=").append(description_at_source).append(", ")
        .append("sqls=").append(sqls).append(", ")
        .append("key=").append(key).append(", ")
        .append("name=").append(name)
        .append("]")
        .toString();
  }
}
