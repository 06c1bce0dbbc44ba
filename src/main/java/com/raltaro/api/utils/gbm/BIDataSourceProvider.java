/*
 * Returns data source data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIDataSourceProvider {

    String FILE = "bi_datasource";

    InputStream getDataSources();
}
