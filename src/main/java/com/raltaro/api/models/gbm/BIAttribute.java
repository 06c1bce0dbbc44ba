/*
 * Holds one BI attribute record as mutable strings plus one string array, beside the key and name
 * inherited from BIBase, and renders them all in toString. Nothing is checked or derived here, and
 * each setter stores its argument as given, null included.
 */
package com.raltaro.api.models.gbm;

import java.util.Arrays;

/**
 * BI Attribute Object
 */
public class BIAttribute extends BIBase {

  private String values;
  private String data_source_key;
  private String logical_table_key;
  private String[] data_column_keys;
  private String master_attribute_key;
  private String dimension_key;

  public BIAttribute() {}

  /**
   * Sets only key; the fields declared in this class stay null until their setters run.
   */
  public BIAttribute(String key) {
    this.key = key;
  }

  public String getValues() {
    return values;
  }
  public void setValues(String values) {
    this.values = values;
  }
  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }
  public String getLogical_table_key() {
    return logical_table_key;
  }
  public void setLogical_table_key(String logical_table_key) {
    this.logical_table_key = logical_table_key;
  }
  /**
   * Returns the stored array itself, not a copy, so changing its elements changes this attribute;
   * the setter likewise keeps the caller's array.
   */
  public String[] getData_column_keys() {
    return data_column_keys;
  }

  public void setData_column_keys(String[] data_column_keys) {
    this.data_column_keys = data_column_keys;
  }
  public String getMaster_attribute_key() {
    return master_attribute_key;
  }
  public void setMaster_attribute_key(String master_attribute_key) {
    this.master_attribute_key = master_attribute_key;
  }
  public String getDimension_key() {
    return dimension_key;
  }
  public void setDimension_key(String dimension_key) {
    this.dimension_key = dimension_key;
  }
  @Override
  public String toString() {
    // Arrays.toString renders the column keys, e.g. {"c1","c2"} as [c1, c2] and a null array as
    // null, where plain concatenation would print the array's identity hash.
    return "BIAttribute [values=" + values + ", data_source_key=" + data_source_key + ", logical_table_key="
        + logical_table_key + ", data_column_keys=" + Arrays.toString(data_column_keys) + ", master_attribute_key="
        + master_attribute_key + ", dimension_key=" + dimension_key + ", key=" + key + ", name=" + name + "]";
  }
}
