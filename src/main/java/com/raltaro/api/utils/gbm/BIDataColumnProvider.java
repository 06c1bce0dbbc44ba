/*
 * Returns data column data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIDataColumnProvider {

    String FILE = "bi_datacolumn";

    InputStream getColumns();
}
