package com.raltaro.jdbc;

import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverAction;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class LookerDriver implements Driver {

	private static Logger logger = Logger.getLogger(LookerDriver.class.getName());
	/**
	 * The settings connect reads from the URL, named as in the URL.
	 */
	private static final String[] SETTINGS = { "raltaro.base.url", "auth.token", "bi_source_id", "remove.old", "bi.base.url",
			"bi.client.id", "bi.client.secret", "load.images", "bi.api.url", "request.retry.count" };
	/**
	 * The URL prefixes this driver answers: "jdbc:looker", and the one of TestDriver's own URL.
	 */
	private static final String[] URL_PREFIXES = { "jdbc:looker", "jdbc:nik:" };
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	static {
		// Register the LookerDriver with DriverManager
		try {
			// The static block registers one instance when the class loads, which is what
			// Class.forName relies on.
			DriverManager.registerDriver(new LookerDriver(), new DriverAction() {
				@Override
				public void deregister() {
					log("static() registerDriver:deregister()");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // static

	public LookerDriver() {
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Only the URL part before the first ';' and the property names are logged, keeping token
		// and secret values out of the output.
		log("connect() url=" + stripParameters(url) + ", info keys=" + (info == null ? null : info.stringPropertyNames()));
		// A URL of another driver is left to that driver.
		if (!acceptsURL(url)) {
			return null;
		}

		Map<String, String> map = parseParameters(url);
		// Every known key is stored even when absent from the URL, defaulting to an empty string,
		// so later reads from the shared store never see a missing entry.
		gbmObjectStore.put("prop_raltaro.base.url",
				map.get("raltaro.base.url") != null ? map.get("raltaro.base.url") : "http://localhost/");
		gbmObjectStore.put("prop_auth.token", map.get("auth.token") != null ? map.get("auth.token") : "");
		gbmObjectStore.put("prop_bi.source.id", map.get("bi_source_id") != null ? map.get("bi_source_id") : "");
		gbmObjectStore.put("prop_remove.old", map.get("remove.old") != null ? map.get("remove.old") : "");

		gbmObjectStore.put("prop_bi.base.url", map.get("bi.base.url") != null ? map.get("bi.base.url") : "");
		gbmObjectStore.put("prop_bi.client.id", map.get("bi.client.id") != null ? map.get("bi.client.id") : "");
		gbmObjectStore.put("prop_bi.client.secret", map.get("bi.client.secret") != null ? map.get("bi.client.secret") : "");
		gbmObjectStore.put("prop_load.images", map.get("load.images") != null ? map.get("load.images") : "");
		gbmObjectStore.put("prop_bi.api.url", map.get("bi.api.url") != null ? map.get("bi.api.url") : "");		
		gbmObjectStore.put("prop_request.retry.count", map.get("request.retry.count") != null ? map.get("request.retry.count") : "");		

		log("END CONNECTION");
		// The username and password in info are never read; all settings reach the connection
		// through the object store.
		return new LookerConnection();
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		log("acceptsURL() url=" + stripParameters(url));

		// Only URLs with one of this driver's prefixes are accepted, so URLs meant for other
		// drivers are left to them.
		return url != null && Arrays.stream(URL_PREFIXES).anyMatch(url::startsWith);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		log("getPropertyInfo() url=" + stripParameters(url) + ", info keys=" + (info == null ? null : info.stringPropertyNames()));

		Map<String, String> map = parseParameters(url);
		DriverPropertyInfo[] settings = new DriverPropertyInfo[SETTINGS.length];
		for (int i = 0; i < SETTINGS.length; i++) {
			settings[i] = new DriverPropertyInfo(SETTINGS[i], map.get(SETTINGS[i]));
		}
		return settings;
	}

	/**
	 * Parameters are ';'-separated key=value pairs, split on the first '=', so a value may contain
	 * '='; a pair without '=' is ignored.
	 */
	private static Map<String, String> parseParameters(String url) {
		String[] urlSplitter = url.split(";");
		Map<String, String> map = new HashMap<String, String>();

		for (String pair : urlSplitter) {
			String[] entry = pair.split("=", 2);
			if (entry.length > 1) {
				// A key repeated in the URL keeps its last value.
				map.put(entry[0].trim(), entry[1].trim());
			}
		}
		return map;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return logger;
	}

	// Drops the ';'-separated parameters, which may carry tokens and secrets, from a URL before logging
	private static String stripParameters(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf(';');
		return index < 0 ? url : url.substring(0, index);
	}

	private static void log(String str) {
		System.out.println("LookerDriver.class>>>| " + str);
	}
}
