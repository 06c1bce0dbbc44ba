package com.raltaro.api.models.gbm;

/**
 * BI Permission Object
 */
public class BIPermission {

  /**
   * Has no fields and does not extend BIBase.
   */
  public BIPermission() {}

}
