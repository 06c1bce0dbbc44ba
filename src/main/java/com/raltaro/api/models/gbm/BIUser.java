/*
 * Holds one BI user record, just the inherited key and name, and prints both in toString.
 */
package com.raltaro.api.models.gbm;

/**
 * BI User Object
 */
public class BIUser extends BIBase{

  public BIUser() {}

  public BIUser(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    return "BIUser [key=" + key + ", name=" + name + "]";
  }
}
