package com.raltaro.api.utils.gbm;

import java.io.InputStream;
import java.util.Map;

/**
 * Maps image names to streams; PNG_EXT holds a file extension.
 */
public interface BIImageProvider {

    String PNG_EXT = ".png";

    Map<String, InputStream> getImages();
}
