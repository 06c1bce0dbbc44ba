/*
 * Returns measure data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIMeasureProvider {

    String FILE = "bi_measure";

    InputStream getMeasures();
}
