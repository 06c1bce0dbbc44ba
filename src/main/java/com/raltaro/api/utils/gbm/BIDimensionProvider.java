/*
 * Returns dimension data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIDimensionProvider {

    String FILE = "bi_dimension";

    InputStream getDimensions();

}
