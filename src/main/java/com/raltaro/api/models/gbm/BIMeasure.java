/*
 * Holds one BI measure record: a data source key, an expression string, an array of fact keys and
 * a description, beside the inherited key and name.
 */
package com.raltaro.api.models.gbm;

import java.util.Arrays;

/**
 * BI Measure Object
 */
public class BIMeasure extends BIBase {

  private String data_source_key;
  private String expression;
  /**
   * Stored and returned as the same array reference the caller supplied; null when never set.
   */
  private String[] fact_keys;
  private String description_at_source;

  public BIMeasure() {}

  /**
   * Sets only key; the four fields of this class stay null.
   */
  public BIMeasure(String key) {
    this.key = key;
  }


  public String getData_source_key() {
    return data_source_key;
  }
  public void setData_source_key(String data_source_key) {
    this.data_source_key = data_source_key;
  }
  public String getExpression() {
    return expression;
  }
  public void setExpression(String expression) {
    this.expression = expression;
  }
  public String[] getFact_keys() {
    return fact_keys;
  }
  public void setFact_keys(String[] fact_keys) {
    this.fact_keys = fact_keys;
  }

  public String getDescription_at_source() {
	    return description_at_source;
	  }
  public void setDescription_at_source(String description_at_source) {
	    this.description_at_source = description_at_source;
	  }
  @Override
  public String toString() {
    // fact_keys passes through Arrays.toString, so {"f1","f2"} appears as [f1, f2].
    return "BIMeasure [data_source_key=" + data_source_key + ", expression=" + expression + ", fact_keys="
        + Arrays.toString(fact_keys) + ", key=" + key + ", name=" + name + "]";
  }

}
