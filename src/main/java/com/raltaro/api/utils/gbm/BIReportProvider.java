/*
 * Returns report data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIReportProvider {

    String FILE = "bi_report";

    InputStream getReports();
}
