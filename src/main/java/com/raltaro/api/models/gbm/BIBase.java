package com.raltaro.api.models.gbm;

/**
 * Base of every BI object: the key and name that each bi_* record carries.
 */
public abstract class BIBase {

  protected String key;
  protected String name;

  public String getKey() {
    return key;
  }
  public void setKey(String key) {
    this.key = key;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
}
