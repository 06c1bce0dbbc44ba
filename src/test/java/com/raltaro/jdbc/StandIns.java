package com.raltaro.jdbc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import looker.LookerApiStandIn;
import raltaro.CatalogStandIn;

/**
 * Both stand-ins of stubs/, started in-process on free ports, and the connection URL that points
 * at them; the catalog writes what it receives under out.
 */
public class StandIns implements AutoCloseable {

	public final LookerApiStandIn looker;
	public final CatalogStandIn catalog;
	public final Path out;

	public StandIns() throws Exception {
		this("stubs/looker.json");
	}

	public StandIns(String lookerContent) throws Exception {
		// Each instance writes to a folder of its own, so tests never read each other's output.
		out = Files.createTempDirectory("catalog");
		// Port 0 lets the system pick a free port, which getPort then reports.
		looker = LookerApiStandIn.start(0, lookerContent);
		catalog = CatalogStandIn.start(0, "stubs/raltaro.json", out.toString());
	}

	/**
	 * The example URL of the README, pointed at these stand-ins, with more ";key=value" pairs
	 * after it; a key given again overrides.
	 */
	public String url(String more) {
		String lookerURL = "http://localhost:" + looker.getPort();
		// bi.api.url and bi.base.url both point at the same Looker server.
		return "jdbc:looker;raltaro.base.url=http://localhost:" + catalog.getPort() + "/;auth.token=T;bi_source_id=40;bi.api.url="
				+ lookerURL + "/;bi.client.id=ID;bi.client.secret=SECRET;bi.base.url=" + lookerURL + more;
	}

	public Connection connect(String more) throws SQLException {
		return DriverManager.getConnection(url(more));
	}

	@Override
	public void close() {
		looker.stop();
		catalog.stop();
	}
}
