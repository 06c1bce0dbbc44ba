/*
 * Returns folder data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIFolderProvider {

    String FILE = "bi_folder";

    InputStream getFolders();
}
