/*
 * Returns user data as a stream; FILE names its basket.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;

public interface BIUserProvider {

    String FILE = "bi_user";

    InputStream getUsers();

}
