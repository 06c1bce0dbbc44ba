/*
 * Returns fact data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIFactProvider {

    String FILE = "bi_fact";

    InputStream getFacts();
}
