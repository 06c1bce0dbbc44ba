/*
 * Holds one BI data table record: a type string, a data source key, an array of file entries, six
 * db_ strings and a script string, beside the inherited key and name. No field depends on another
 * here; which ones get filled is left to the caller, and toString prints them all.
 */
package com.raltaro.api.models.gbm;

import java.util.Arrays;

/**
 * BI DataTable Object
 */
public class BIDataTable extends BIBase {

  private String data_table_type;
  private String data_source_key;
  private String[] data_files;
  private String db_type;
  private String db_host;
  /**
   * The port is held as a String, so a value such as 5432 is stored as text and never
   * range-checked.
   */
  private String db_port;
  private String db_username;
  private String db_schema;
  private String db_table;
  private String script;

  public BIDataTable() {}

  /**
   * Sets key and data_table_type together; the other nine fields of this class stay null.
   */
  public BIDataTable(String key, String data_table_type) {
    this.key = key;
    this.data_table_type = data_table_type;
  }

  public String getData_table_type() {
    return data_table_type;
  }
  public void setData_table_type(String data_table_type) {
    this.data_table_type = data_table_type;
  }
  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }
  /**
   * Hands back the stored array itself, so the caller shares it with this object.
   */
  public String[] getData_files() {
    return data_files;
  }
  public void setData_files(String[] data_files) {
    this.data_files = data_files;
  }
  public String getDb_type() {
    return db_type;
  }
  public void setDb_type(String db_type) {
    this.db_type = db_type;
  }
  public String getDb_host() {
    return db_host;
  }
  public void setDb_host(String db_host) {
    this.db_host = db_host;
  }
  public String getDb_port() {
    return db_port;
  }
  public void setDb_port(String db_port) {
    this.db_port = db_port;
  }
  public String getDb_username() {
    return db_username;
  }
  public void setDb_username(String db_username) {
    this.db_username = db_username;
  }
  public String getDb_schema() {
    return db_schema;
  }
  public void setDb_schema(String db_schema) {
    this.db_schema = db_schema;
  }
  public String getDb_table() {
    return db_table;
  }
  public void setDb_table(String db_table) {
    this.db_table = db_table;
  }
  public String getScript() {
    return script;
  }
  public void setScript(String script) {
    this.script = script;
  }
  @Override
  public String toString() {
    // data_files goes through Arrays.toString, so {"a.csv"} prints as [a.csv]; the script string
    // is printed whole.
    return "BIDataTable [key=" + key + ", data_table_type=" + data_table_type + ", name=" + name
        + ", data_source_key=" + data_source_key + ", data_files=" + Arrays.toString(data_files) + ", db_type=" + db_type
        + ", db_host=" + db_host + ", db_port=" + db_port + ", db_username=" + db_username + ", db_schema=" + db_schema
        + ", db_table=" + db_table + ", script=" + script + "]";
  }
}
