package com.raltaro.api.utils;

import com.raltaro.api.utils.gbm.GBMConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;

public class GBMApiUtils {

	/**
	 * Always returns null; the payload is not sent.
	 */
	public HttpResponse processCreate(final String payload, final GBMConfig config) {
		getClient(config);
		return null;
	}
	
	public HttpResponse processUpdate(final String payload, final GBMConfig config) {
		getClient(config);
		return null;
	}
	
	public HttpResponse processDelete (final String payload, final GBMConfig config) {
		getClient(config);
		return null;
	}
	
	/**
	 * Builds a POST to the Raltaro URL joined with the partial bulk metadata path, with the token
	 * header set, but returns only the client.
	 */
	private HttpClient getClient (final GBMConfig config) {
		HttpClient client = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost(config.getRaltaroURL() + config.getPartialBulkMetadataAPI());
		post.setHeader("token", config.getToken());
		return client;
	}
}
