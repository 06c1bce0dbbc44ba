/*
 * Returns data table data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIDataTableProvider {

    String FILE = "bi_datatable";

    InputStream getDataTables();
}
