/*
 * Holds one BI logical table record: a data source key beside the inherited key and name, with one
 * accessor pair and a toString over all three.
 */
package com.raltaro.api.models.gbm;

/**
 * BI LogicalTable Object
 */
public class BILogicalTable extends BIBase {

  private String data_source_key;

  public BILogicalTable() {}

  public BILogicalTable(String key) {
    this.key = key;
  }

  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }

  @Override
  public String toString() {
    return "BILogicalTable [key=" + key + ", name=" + name + ", data_source_key=" + data_source_key + "]";
  }
}
