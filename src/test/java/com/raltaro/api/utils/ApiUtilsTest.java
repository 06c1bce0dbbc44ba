/*
 * Exercises ApiUtils' HTTP helpers against servers running in this JVM: authorized and
 * unauthorized GETs on the Looker API that StandIns serves, a file post to the catalog under a
 * wrong token, and the resending of a failed GET. Settings such as auth.token and
 * request.retry.count are given by opening a jdbc:looker connection before the calls they should
 * govern.
 */
package com.raltaro.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.bi.looker.LookerUtils;
import com.raltaro.jdbc.StandIns;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.junit.jupiter.api.Test;

class ApiUtilsTest {

	@Test
	void callsToLookerAndToTheCatalog() throws Exception {
		try (StandIns standIns = new StandIns()) {
			String lookerURL = "http://localhost:" + standIns.looker.getPort() + "/";
			// ID and SECRET are the client id and secret that StandIns.url also passes, so the
			// login is expected to succeed and yield a token.
			String token = LookerUtils.getAccessToken(lookerURL, "api/3.1/login?", "ID", "SECRET");
			assertFalse(token.isEmpty());

			HttpResponse users = ApiUtils.doGET(lookerURL, "Bearer " + token, "/api/3.1/users");
			assertEquals(200, users.getStatusLine().getStatusCode());
			assertTrue(ApiUtils.convert(users.getEntity().getContent()).contains("ann.lee@example.com"));
			// Without an Authorization header the Looker server answers 401. This path has no
			// leading slash while the one above has one, and both must reach the same API path.
			assertEquals(401, ApiUtils.doGET(lookerURL, null, "api/3.1/users").getStatusLine().getStatusCode());

			// auth.token=WRONG comes after auth.token=T in the URL and overrides it.
			standIns.connect(";auth.token=WRONG");
			File file = new File(standIns.out.toFile(), "bi_user");
			Files.writeString(file.toPath(), "{\"key\":\"1\"}\n");
			assertThrows(IOException.class, () -> ApiUtils.doPOSTFiles(List.of(file.getPath()), "api/v1/bulk_metadata/bi_server/40/", true));
			// The catalog writes what it accepts under out, so a missing bi_server_40 folder shows
			// that nothing was taken.
			assertFalse(new File(standIns.out.toFile(), "bi_server_40").exists());
		}
	}

	@Test
	void aFailedRequestIsSentAgainUpToTheRetryCount() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Odd-numbered requests get 503 and even ones get 200, with no body (-1).
			exchange.sendResponseHeaders(requests.incrementAndGet() % 2 == 1 ? 503 : 200, -1);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		try {
			// The connection is only opened for its settings. With one retry, request 1 gets 503
			// and the resend, request 2, gets 200.
			DriverManager.getConnection("jdbc:looker;request.retry.count=1");
			assertEquals(200, ApiUtils.doGET(url, null, "ping").getStatusLine().getStatusCode());
			assertEquals(2, requests.get());

			// With no retries, request 3 gets 503 and that response is returned, so the count ends
			// at 3.
			DriverManager.getConnection("jdbc:looker;request.retry.count=0");
			assertEquals(503, ApiUtils.doGET(url, null, "ping").getStatusLine().getStatusCode());
			assertEquals(3, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
