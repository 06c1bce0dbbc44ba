/*
 * Holds one BI data column record: three strings beside the inherited key and name, each read and
 * written through a plain accessor pair, with toString listing all five.
 */
package com.raltaro.api.models.gbm;

/**
 * BI DataColumn Object
 */
public class BIDataColumn extends BIBase {

  private String data_field_type;
  private String data_source_key;
  private String data_table_key;

  public BIDataColumn() {}

  /**
   * Only key is set here; the no-arg constructor does not touch it.
   */
  public BIDataColumn(String key) {
    this.key = key;
  }

  public String getData_field_type() {
    return data_field_type;
  }
  public void setData_field_type(String data_field_type) {
    this.data_field_type = data_field_type;
  }
  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }
  public String getData_table_key() {
    return data_table_key;
  }
  public void setData_table_key(String data_table_key) {
    this.data_table_key = data_table_key;
  }
  @Override
  public String toString() {
    // Null fields print as the text null rather than failing, since string concatenation converts
    // them.
    return "BIDataColumn [key=" + key + ", name=" + name + ", data_field_type=" + data_field_type + ", data_source_key="
        + data_source_key + ", data_table_key=" + data_table_key + "]";
  }
}
