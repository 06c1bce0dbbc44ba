/*
 * Holds one BI dimension record: a data source key and a description string beside the inherited
 * key and name, with plain accessors.
 */
package com.raltaro.api.models.gbm;

/**
 * BI Dimension Object
 */
public class BIDimension extends BIBase {

  private String data_source_key;
  private String description_at_source;

  public BIDimension() {}

  /**
   * Sets only key; data_source_key and description_at_source stay null.
   */
  public BIDimension(String key) {
    this.key = key;
  }

  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }

  public String getDescription_at_source() {
    return description_at_source;
  }
  public void setDescription_at_source(String description_at_source) {
    this.description_at_source = description_at_source;
  }
  @Override
  public String toString() {
    return "BIDimension [key=" + key + ", name=" + name + ", data_source_key=" + data_source_key + "]";
  }

}
