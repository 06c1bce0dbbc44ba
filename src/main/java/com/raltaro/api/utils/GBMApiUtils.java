package com.raltaro.api.utils;

import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.bi.looker.LookerUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Level;

public class GBMApiUtils {

	/**
	 * Sends the payload and returns the response, or null when it could not be sent.
	 */
	public HttpResponse processCreate(final String payload, final GBMConfig config) {
		return send(payload, config);
	}
	
	public HttpResponse processUpdate(final String payload, final GBMConfig config) {
		return send(payload, config);
	}
	
	public HttpResponse processDelete (final String payload, final GBMConfig config) {
		return send(payload, config);
	}
	
	/**
	 * POSTs the payload as JSON to the Raltaro URL joined with the partial bulk metadata path,
	 * with the token header set. A failure is logged and gives null.
	 */
	private HttpResponse send (final String payload, final GBMConfig config) {
		HttpPost post = new HttpPost(ApiUtils.join(config.getRaltaroURL(), config.getPartialBulkMetadataAPI()));
		post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
		try {
			return ApiUtils.send(post, "token", config.getToken());
		} catch (IOException e) {
			LookerUtils.logMessage(e, "Error posting bulk metadata: " + e.getMessage(), Level.ERROR);
			return null;
		}
	}
}
