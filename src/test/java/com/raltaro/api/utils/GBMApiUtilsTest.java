/*
 * Posts one report payload through GBMApiUtils.processCreate to the catalog that StandIns serves,
 * then checks the status, the response body and the payload the catalog recorded under out.
 */
package com.raltaro.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.jdbc.StandIns;

import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.junit.jupiter.api.Test;

class GBMApiUtilsTest {

	@Test
	void aPayloadIsPostedWithTheTokenAndTheResponseReturned() throws Exception {
		try (StandIns standIns = new StandIns()) {
			// T and 40 are the same values that StandIns.url passes as auth.token and
			// bi_source_id.
			GBMConfig config = new GBMConfig("http://localhost:" + standIns.catalog.getPort() + "/", "T", "40", null);
			HttpResponse response = new GBMApiUtils().processCreate("{\"bi_report\":[{\"key\":\"1\"}]}", config);

			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("{\"received\":1}", ApiUtils.convert(response.getEntity().getContent()));
			// The recorded payload ends with a newline after the JSON.
			assertEquals("{\"bi_report\":[{\"key\":\"1\"}]}\n", Files.readString(standIns.out.resolve("bi_server_payloads")));
		}
	}
}
