/*
 * Declares an empty public class with no fields or methods.
 */
package com.raltaro.api.utils.gbm;

public class GBMUtil {
	
}
