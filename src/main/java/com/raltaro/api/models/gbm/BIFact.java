/*
 * Holds one BI fact record: a field type, a logical table key, an expression string and two string
 * arrays of keys, beside the inherited key and name. The arrays are stored and returned by
 * reference, and toString builds its text with one StringBuilder chain.
 */
package com.raltaro.api.models.gbm;

import java.util.Arrays;

/**
 * BI Fact Object
 */
public class BIFact extends BIBase {

  private String data_field_type;
  private String logical_table_key;
  /**
   * The expression is opaque text; nothing here parses it or checks it against the listed column
   * or subfact keys.
   */
  private String expression;
  private String[] data_column_keys;
  private String[] subfact_keys;

  public BIFact() {}

  public BIFact(String key) {
    this.key = key;
  }

  public String getData_field_type() {
    return data_field_type;
  }
  public void setData_field_type(String data_field_type) {
    this.data_field_type = data_field_type;
  }
  public String getLogical_table_key() {
    return logical_table_key;
  }
  public void setLogical_table_key(String logical_table_key) {
    this.logical_table_key = logical_table_key;
  }
  public String getExpression() {
    return expression;
  }
  public void setExpression(String expression) {
    this.expression = expression;
  }
  public String[] getData_column_keys() {
    return data_column_keys;
  }
  public void setData_column_keys(String[] data_column_keys) {
    this.data_column_keys = data_column_keys;
  }
  /**
   * Returns null when never set; toString copes because Arrays.toString(null) yields null.
   */
  public String[] getSubfact_keys() {
    return subfact_keys;
  }
  public void setSubfact_keys(String[] subfact_keys) {
    this.subfact_keys = subfact_keys;
  }
  @Override
  public String toString() {
    // Output order differs from declaration order: key and name come last, e.g. ...key=f1,
    // name=Revenue].
    return new StringBuilder()
        .append("BIFact [")
        .append("data_field_type=").append(data_field_type).append(", ")
        .append("logical_table_key=").append(logical_table_key).append(", ")
        .append("expression=").append(expression).append(", ")
        .append("data_column_keys=").append(Arrays.toString(data_column_keys)).append(", ")
        .append("subfact_keys=").append(Arrays.toString(subfact_keys)).append(", ")
        .append("key=").append(key).append(", ")
        .append("name=").append(name)
        .append("]")
        .toString();
  }
}
