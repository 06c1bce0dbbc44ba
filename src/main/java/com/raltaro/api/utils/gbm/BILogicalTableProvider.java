/*
 * Returns logical table data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BILogicalTableProvider {

    String FILE = "bi_logicaltable";

    InputStream getLogicalTables();
}
