/*
 * Holds one BI folder record: type, owner, timestamps, two int counters, a parent folder key, a
 * JSONObject of permissions, a source URL string and a description, beside the inherited key and
 * name. All values pass through accessors unchanged, and toString assembles them in one
 * StringBuilder chain.
 */
package com.raltaro.api.models.gbm;

import org.json.simple.JSONObject;

/**
 * BI Folder Object
 */
public class BIFolder extends BIBase {

  private String folder_type;
  private String owner;
  private String created_at;
  private String last_updated;
  /**
   * An int, so an unset count reads as 0 rather than null, and 0 cannot be told apart from never
   * set.
   */
  private int num_reports;
  /**
   * Same int default as num_reports; nothing here keeps the two counters consistent or
   * non-negative, and a negative value is accepted by the setter.
   */
  private int num_report_accesses;
  /**
   * Only the parent's key string is kept, not a BIFolder reference, so no folder tree can be
   * walked from this object alone.
   */
  private String parent_folder_key;
  private JSONObject permissions;
  private String source_url;
  private String description_at_source;

  public BIFolder() {}

  /**
   * Sets key and folder_type; the counters start at 0 and every other field of this class at null.
   */
  public BIFolder(String key, String folder_type) {
    this.key = key;
    this.folder_type = folder_type;
  }

  public String getFolder_type() {
    return folder_type;
  }
  public void setFolder_type(String folder_type) {
    this.folder_type = folder_type;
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
  public int getNum_reports() {
    return num_reports;
  }
  public void setNum_reports(int num_reports) {
    this.num_reports = num_reports;
  }
  public int getNum_report_accesses() {
    return num_report_accesses;
  }
  public void setNum_report_accesses(int num_report_accesses) {
    this.num_report_accesses = num_report_accesses;
  }
  public String getParent_folder_key() {
    return parent_folder_key;
  }
  public void setParent_folder_key(String parent_folder_key) {
    this.parent_folder_key = parent_folder_key;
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
  @Override
  public String toString() {
    // The int counters append as decimal text, e.g. num_reports=0 when never set, while null
    // strings append as the text null.
    return new StringBuilder().append("BIFolder [")
    		.append("key=").append(key).append(", ")
            .append("folder_type=").append(folder_type).append(", ")
            .append("name=").append(name).append(", ")
            .append("owner=").append(owner).append(", created_at=").append(created_at).append(", ")
            .append("last_updated=").append(last_updated).append(", ")
            .append("num_reports=").append(num_reports).append(", ")
            .append("num_report_accesses=").append(num_report_accesses).append(", ")
            .append("parent_folder_key=").append(parent_folder_key).append(", ")
            .append("permissions=").append(permissions).append(", ")
            .append("source_url=").append(source_url).append(", ")
            .append("description_at_source=").append(description_at_source)
        	.append("]").toString();
  }

}
