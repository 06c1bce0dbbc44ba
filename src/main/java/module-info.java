/**
 * Declares the JDBC driver module: it exports the driver, model and utility packages and registers
 * LookerDriver as a java.sql.Driver service, so ServiceLoader-based lookup such as DriverManager's
 * can find it. The static requires are needed at compile time but optional at run time.
 */
module com.raltaro.spider.jdbc {
    requires java.sql;
    requires java.sql.rowset;
    requires static org.apache.httpcomponents.httpclient;
    requires static org.apache.httpcomponents.httpcore;
    requires static httpmime;
    requires java.logging;
    requires static org.apache.commons.io;
    requires static org.apache.commons.lang3;
    requires static jackson.databind;
    requires static jackson.core;
    requires static com.google.common;
    requires static json.simple;
    requires static gson;
    requires static log4j;
    exports com.raltaro.jdbc;
    exports com.raltaro.api.models;
    exports com.raltaro.api.models.gbm;
    exports com.raltaro.api.utils;
    exports com.raltaro.api.utils.files;
    exports com.raltaro.api.utils.gbm;
    exports com.raltaro.bi.looker;
    provides java.sql.Driver with com.raltaro.jdbc.LookerDriver;
}
