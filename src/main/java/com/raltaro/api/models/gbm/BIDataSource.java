/*
 * Holds one BI data source record: timestamps, type and parent folder kept as raw strings, plus a
 * json-simple JSONObject of permissions, beside the inherited key and name. The accessors store
 * and return values unchanged, and toString concatenates every field.
 */
package com.raltaro.api.models.gbm;

import org.json.simple.JSONObject;

/**
 * BI DataSource Object
 */
public class BIDataSource extends BIBase {

  /**
   * created_at and last_updated are plain strings; this class neither parses nor validates their
   * format.
   */
  private String created_at;
  private String last_updated;
  private String data_source_type;
  private String parent_folder_key;
  private JSONObject permissions;
  private String description_at_source;

  public BIDataSource() {}

  public BIDataSource(String key) {
    this.key = key;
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
  public String getData_source_type() {
    return data_source_type;
  }
  public void setData_source_type(String data_source_type) {
    this.data_source_type = data_source_type;
  }
  public String getParent_folder_key() {
    return parent_folder_key;
  }
  public void setParent_folder_key(String parent_folder_key) {
    this.parent_folder_key = parent_folder_key;
  }
  /**
   * Returns the same JSONObject the setter received, so edits made through it change this source's
   * permissions.
   */
  public JSONObject getPermissions() {
    return permissions;
  }
  public void setPermissions(JSONObject permissions) {
    this.permissions = permissions;
  }
  public String getDescription_at_source() {
    return description_at_source;
  }
  public void setDescription_at_source(String description_at_source) {
    this.description_at_source = description_at_source;
  }
  @Override
  public String toString() {
    // The permissions object is appended through its own toString, so its whole content appears in
    // the output.
    return "BIDataSource [key=" + key + ", name=" + name + ", created_at=" + created_at + ", last_updated="
        + last_updated + ", data_source_type=" + data_source_type + ", parent_folder_key=" + parent_folder_key
        + ", permissions=" + permissions + ", description_at_source=" + description_at_source + "]";
  }
}
