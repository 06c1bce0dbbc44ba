/*
 * Returns attribute data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIAttributeProvider {

    String FILE = "bi_attribute";

    InputStream getAttributes();
}
