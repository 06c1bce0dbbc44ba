/*
 * Holds configuration Properties and exposes the Raltaro base URL and auth token taken from them.
 * getHelper builds a new instance on every call from "prop_"-prefixed values in GBMObjectStore and
 * replaces the static helper each time. The file-based constructor reads a properties file
 * instead. Both paths end in loadProperties, which copies raltaro.base.url and auth.token into
 * fields; the setters can later change those fields without touching the Properties.
 */
package com.raltaro.api.utils;

import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.FileInputStream;
import java.util.Properties;

public class PropHelper {
	
	private static PropHelper helper = null;	
	private String baseURL;
	private String token;
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();
	private Properties properties = new Properties();
	
	private PropHelper() {
		
		// Each of these ten stored values must be non-null, because toString() is called on it.
		properties.setProperty("raltaro.base.url", gbmObjectStore.get("prop_raltaro.base.url").toString());
		properties.setProperty("auth.token", gbmObjectStore.get("prop_auth.token").toString());
		properties.setProperty("bi.source.id", gbmObjectStore.get("prop_bi.source.id").toString());
		properties.setProperty("remove.old", gbmObjectStore.get("prop_remove.old").toString());
		properties.setProperty("bi.base.url", gbmObjectStore.get("prop_bi.base.url").toString());
		properties.setProperty("bi.client.id", gbmObjectStore.get("prop_bi.client.id").toString());
		properties.setProperty("bi.client.secret", gbmObjectStore.get("prop_bi.client.secret").toString());
		properties.setProperty("load.images", gbmObjectStore.get("prop_load.images").toString());
		properties.setProperty("bi.api.url", gbmObjectStore.get("prop_bi.api.url").toString());
		properties.setProperty("request.retry.count", gbmObjectStore.get("prop_request.retry.count").toString());
		loadProperties(properties);
	}
	
	private PropHelper(String filename) throws Exception {
		FileInputStream file = null;
		try {
			file = new FileInputStream(filename);
			properties.load(file);
		} catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
        	if(file != null) file.close();
        }
		loadProperties(properties);
	}
	
	public static PropHelper getHelper() throws Exception {
		helper = new PropHelper();
		return helper;
	}
	
	private void loadProperties(Properties props) {
		baseURL = props.getProperty("raltaro.base.url");
		token = props.getProperty("auth.token");
	}
	
	public String getBaseURL() {
		return baseURL;
	}
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

	public Properties getProperties() {
		return properties;
	}
	
}
