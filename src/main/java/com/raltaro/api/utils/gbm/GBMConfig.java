/*
 * Mutable settings object, filled through its setters or the four-argument constructor and read
 * through its getters. setBiBaseURL, setBiToken and setProperties are package-private, so only
 * code in this package can assign those three; every other field has a public setter. The two
 * browser flags take their values from strings rather than booleans. toString prints a fixed
 * subset of the fields.
 */
package com.raltaro.api.utils.gbm;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds settings for both the Raltaro side (URL, token, BI id, API paths) and the BI source side
 * (URLs, credentials, browser options). The Raltaro API paths and the flags already have defaults
 * set here.
 */
public class GBMConfig {

    /**
     * Used only by the two string-taking flag setters, to warn about unexpected values.
     */
    private final static Logger logger = Logger.getLogger(GBMConfig.class);

    private String raltaroURL;
    private String token;
    private String biId;
    private String baseFactoryProviderClass;
    /**
     * Both API paths start and end with a slash, and keep these values unless their setters are
     * called.
     */
    private String partialBulkMetadataAPI = "/api/v1/bulk_metadata/bi_server/";
    private String partialGetMetadataAPI = "/integration/v1/bi_report/";
    /**
     * Stays false until setRemoveOld(true) is called.
     */
    private boolean removeOld = false;

    private String biBaseURL;
    private String biApiURL;
    private String biToken;
    private String dataSourceId;
    private String folderFormat;

    private String clientId;
    private String clientSecret;
    private String biUsername;
    private String biPassword;

    private String webdriverPath;
    private String browserDriver;
    /**
     * Both flags start true, and their string setters only ever assign true or false.
     */
    private boolean enableHeadlessBrowser = true;
    private boolean loadImages = true;
    /**
     * Stays 0 when setBrowserZoomLevel is never called.
     */
    private int browserZoomLevel;

    /**
     * Stored as given. getProperties returns this same object, so changes a caller makes to it
     * show through the config.
     */
    private Properties properties;

    public GBMConfig() {
    }

    /**
     * Sets only the four Raltaro fields: raltaroToken is stored as token and baseFactory as
     * baseFactoryProviderClass. Every other field keeps its default.
     */
    public GBMConfig(String raltaroURL, String raltaroToken, String raltaroBiId, String baseFactory) {
        this.raltaroURL = raltaroURL;
        this.token = raltaroToken;
        this.biId = raltaroBiId;
        this.baseFactoryProviderClass = baseFactory;
    }

    public String getRaltaroURL() {
        return raltaroURL;
    }

    public void setRaltaroURL(String raltaroURL) {
        this.raltaroURL = raltaroURL;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBiId() {
        return biId;
    }

    public void setBiId(String biId) {
        this.biId = biId;
    }

    public String getBaseFactoryProviderClass() {
        return baseFactoryProviderClass;
    }

    public void setBaseFactoryProviderClass(String baseFactoryProviderClass) {
        this.baseFactoryProviderClass = baseFactoryProviderClass;
    }

    public String getPartialBulkMetadataAPI() {
        return partialBulkMetadataAPI;
    }

    public void setPartialBulkMetadataAPI(String partialBulkMetadataAPI) {
        this.partialBulkMetadataAPI = partialBulkMetadataAPI;
    }

    public boolean isRemoveOld() {
        return removeOld;
    }

    public void setRemoveOld(boolean removeOld) {
        this.removeOld = removeOld;
    }

    public String getPartialGetMetadataAPI() {
        return partialGetMetadataAPI;
    }

    public void setPartialGetMetadataAPI(String partialGetMetadataAPI) {
        this.partialGetMetadataAPI = partialGetMetadataAPI;
    }

    public String getBiBaseURL() {
        return biBaseURL;
    }

    void setBiBaseURL(String biBaseURL) {
        this.biBaseURL = biBaseURL;
    }

    public String getBiToken() {
        return biToken;
    }

    void setBiToken(String biToken) {
        this.biToken = biToken;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns the held Properties object itself, which is null until setProperties is called.
     */
    public Properties getProperties() {
        return this.properties;
    }

    public String getFolderFormat() {
        return folderFormat;
    }

    public void setFolderFormat(String folderFormat) {
        this.folderFormat = folderFormat;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getBiUsername() {
        return biUsername;
    }

    public void setBiUsername(String biUsername) {
        this.biUsername = biUsername;
    }

    public String getBiPassword() {
        return biPassword;
    }

    public void setBiPassword(String biPassword) {
        this.biPassword = biPassword;
    }

    public String getWebdriverPath() {
        return webdriverPath;
    }

    public void setWebdriverPath(String webdriverPath) {
        this.webdriverPath = webdriverPath;
    }

    public String getBrowserDriver() {
        return browserDriver;
    }

    public void setBrowserDriver(String browserDriver) {
        this.browserDriver = browserDriver;
    }

    public boolean isEnableHeadlessBrowser() {
        return enableHeadlessBrowser;
    }

    /**
     * "true" or "false" (case ignored) sets it; any other value, including null, keeps the default
     * of true.
     */
    public void setEnableHeadlessBrowser(String enableHeadlessBrowser) {
        // For example, "TRUE" passes the check and parseBoolean gives true, and "False" gives
        // false. "yes" or "1" fails the check, logs a warning and sets true.
        if ("true".equalsIgnoreCase(enableHeadlessBrowser) || "false".equalsIgnoreCase(enableHeadlessBrowser)) {
            this.enableHeadlessBrowser = Boolean.parseBoolean(enableHeadlessBrowser);
        } else {
            logger.warn("Invalid format provided for enable.headless.browser images property, setting it to default: true");
            this.enableHeadlessBrowser = true;
        }
    }

    public int getBrowserZoomLevel() {
        return browserZoomLevel;
    }

    public void setBrowserZoomLevel(int browserZoomLevel) {
        this.browserZoomLevel = browserZoomLevel;
    }

    public boolean isLoadImages() {
        return loadImages;
    }

    /**
     * "true" or "false" (case ignored) sets it; any other value, such as the empty string the
     * driver stores when the URL has no load.images, keeps the default of true.
     */
    public void setLoadImages(String loadImages) {
        // Follows the same rule: "FALSE" gives false, while "" or "no" logs a warning and sets
        // true.
        if ("true".equalsIgnoreCase(loadImages) || "false".equalsIgnoreCase(loadImages)) {
            this.loadImages = Boolean.parseBoolean(loadImages);
        } else {
            logger.warn("Invalid format provided for load.images property, setting it to default: true");
            this.loadImages = true;
        }
    }

    public String getBiApiURL() {
        return biApiURL;
    }

    public void setBiApiURL(String biApiURL) {
        this.biApiURL = biApiURL;
    }

    /**
     * Ten fields never appear in this output: biApiURL, dataSourceId, clientId, clientSecret,
     * biUsername, biPassword, webdriverPath, enableHeadlessBrowser, loadImages and
     * browserZoomLevel. A null token or BI token prints as null rather than the mask, so the
     * output still shows whether each is set.
     */
    @Override
    public String toString() {
        // The token and the BI token are masked, and only the names of the properties are given,
        // so printing this object puts no credentials in the logs.
        return "GBMConfig [" +
                "raltaroURL=" + raltaroURL +
                ", token=" + (token == null ? null : "****") +
                ", biId=" + biId +
                ", baseFactoryProviderClass=" + baseFactoryProviderClass +
                ", partialBulkMetadataAPI=" + partialBulkMetadataAPI +
                ", partialGetMetadataAPI=" + partialGetMetadataAPI +
                ", removeOld=" + removeOld +
                ", biBaseURL=" + biBaseURL +
                ", biToken=" + (biToken == null ? null : "****") +
                ", properties=" + (properties == null ? null : properties.stringPropertyNames()) +
                ", folderFormat=" + folderFormat +
                ", browserDriver=" + browserDriver +
                "]";
    }
}
