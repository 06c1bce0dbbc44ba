/*
 * Checks that the Looker JDBC driver is found through ServiceLoader, stores each URL setting in
 * GBMObjectStore under a "prop_" key, reports its properties and version, and declines URLs of
 * other drivers.
 */
package com.raltaro.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class LookerDriverTest {

	@Test
	void connectStoresEverySettingOfTheURL() throws Exception {
		assertTrue(StreamSupport.stream(ServiceLoader.load(Driver.class).spliterator(), false).anyMatch(d -> d instanceof LookerDriver));
		// The auth.token and bi.client.secret values contain "=", so each pair must split only at
		// its first "=".
		String url = "jdbc:looker;raltaro.base.url=http://localhost:8002/;auth.token=dG9rZW4=;bi_source_id=40;bi.client.secret=a=b==";
		Connection connection = DriverManager.getConnection(url);

		assertInstanceOf(LookerConnection.class, connection);
		GBMObjectStore store = GBMObjectStore.getStore();
		assertEquals("http://localhost:8002/", store.get("prop_raltaro.base.url"));
		assertEquals("dG9rZW4=", store.get("prop_auth.token"));
		assertEquals("a=b==", store.get("prop_bi.client.secret"));
		// bi_source_id from the URL is stored as prop_bi.source.id.
		assertEquals("40", store.get("prop_bi.source.id"));
		// remove.old is absent from the URL and is stored as an empty string.
		assertEquals("", store.get("prop_remove.old"));

		Driver driver = DriverManager.getDriver(url);
		DriverPropertyInfo[] info = driver.getPropertyInfo(url, null);
		// The properties come in a fixed order. That order makes index 6 bi.client.secret, which
		// carries the URL's value, and index 3 remove.old, which stays null because it is absent.
		assertEquals("raltaro.base.url auth.token bi_source_id remove.old bi.base.url bi.client.id bi.client.secret load.images"
				+ " bi.api.url request.retry.count", Arrays.stream(info).map(i -> i.name).collect(Collectors.joining(" ")));
		assertEquals("a=b==", info[6].value);
		assertNull(info[3].value);
		assertEquals("1.1", driver.getMajorVersion() + "." + driver.getMinorVersion());
	}

	@Test
	void aURLOfAnotherDriverIsLeftToIt() throws Exception {
		String url = "jdbc:postgresql://localhost/sales";
		// DriverManager throws because no registered driver accepts a postgresql URL.
		// LookerDriver.connect returns null for it, as the JDBC Driver contract asks for URLs of
		// other drivers.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
		assertNull(new LookerDriver().connect(url, new Properties()));
	}
}
