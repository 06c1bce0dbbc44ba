/*
 * Runs a full GBMSyncManager sync against the Looker and catalog servers of StandIns, then
 * inspects what the catalog stored under out. That includes one JSON file per object type under
 * bi_server_40, with objects identified by their "key", plus report images, a remove_old flag,
 * lineage and query logs. Each test gets fresh servers and an empty object store. Settings come
 * from a connection opened before startProcess or from the URL given to main. One test rewrites
 * the Looker content file and restarts the servers on it.
 */
package com.raltaro.api.utils.gbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.bi.looker.LookerUtils;
import com.raltaro.jdbc.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GBMSyncManagerTest {

	/**
	 * One image per report key: dashboards 1 and 2 and their four elements.
	 */
	private static final Set<String> REPORT_IMAGES = Set.of("1.png", "1_201.png", "1_202.png", "2.png", "2_203.png", "2_302.png");

	private StandIns standIns;
	private Path received;

	/**
	 * Each sync starts from an empty object store, as it does in a process of its own.
	 */
	@BeforeEach
	void start() throws Exception {
		GBMObjectStore.getStore().getKeys().clear();
		standIns = new StandIns();
		// 40 is the bi_source_id that StandIns.url passes.
		received = standIns.out.resolve("bi_server_40");
	}

	@AfterEach
	void stop() {
		standIns.close();
	}

	/**
	 * Collectors.toMap throws on a repeated key, so two objects sharing a key fail the test here.
	 */
	private Map<String, JSONObject> read(String file) {
		return FileUtils.getJSONFromFile(received.resolve(file).toString()).stream()
				.collect(Collectors.toMap(json -> json.get("key").toString(), json -> json));
	}

	private Set<String> images() {
		// File.list gives null when the folder is missing, and List.of then throws, so a run that
		// stored nothing fails here too.
		return new TreeSet<>(List.of(received.toFile().list((folder, name) -> name.endsWith(".png"))));
	}

	private byte[] placeholder() throws Exception {
		// The image_not_available.png resource beside GBMSyncManager is the picture expected when
		// no report image is loaded.
		return GBMSyncManager.class.getResourceAsStream("image_not_available.png").readAllBytes();
	}

	@Test
	void syncUploadsLookersBIObjectsThenLineageAndQueryLogs() throws Exception {
		standIns.connect("");
		// System.out is captured during the sync so the output can be searched for the client
		// secret, and it is restored in finally even if the sync throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new GBMSyncManager().startProcess();
		} finally {
			System.setOut(console);
		}
		assertFalse(printed.toString().contains("SECRET"), "the Looker client secret is printed");

		assertEquals("Ann Lee", read("bi_user").get("1").get("name"));
		assertEquals("ops@example.com", read("bi_user").get("3").get("name"));
		assertEquals("Report Scheduler", read("bi_user").get("4").get("name"));
		assertEquals("/Shared/Sales", read("bi_folder").get("5").get("name"));
		assertEquals(Set.of("warehouse", "crm"), read("bi_datasource").values().stream().map(d -> d.get("name")).collect(Collectors.toSet()));
		JSONObject dimension = read("bi_dimension").get("201_0");
		assertEquals("orders.status", dimension.get("name"));
		assertTrue(dimension.get("description_at_source").toString().contains("Where the order stands  -  @public.orders.status"));
		assertEquals("orders.count", read("bi_measure").get("201orders0").get("name"));

		Map<String, JSONObject> reports = read("bi_report");
		// Two dashboards, 1 and 2, and their four elements give six report keys.
		assertEquals(Set.of("1", "1_201", "1_202", "2", "2_203", "2_302"), reports.keySet());
		JSONObject report = reports.get("1_201");
		assertEquals("ann.lee@example.com", report.get("owner"));
		assertEquals(List.of("201_0"), report.get("dimension_keys"));
		assertEquals(List.of("201orders0"), report.get("measure_keys"));
		assertEquals("Customers look", reports.get("1_202").get("name"));
		assertEquals(Set.of("2_203", "2_302"), Set.copyOf((List<?>) reports.get("2").get("sub_report_keys")));
		assertEquals(REPORT_IMAGES, images());
		// The Looker server returns a 400 by 300 blank PNG, which differs from the placeholder, so
		// a different file shows the image was fetched.
		assertFalse(Arrays.equals(placeholder(), Files.readAllBytes(received.resolve("1_201.png"))));
		// remove.old is not in the URL, yet true is sent.
		assertEquals("true", Files.readString(received.resolve("remove_old")));

		String lineage = Files.readString(standIns.out.resolve("lineage"));
		assertTrue(lineage.contains("{\"type\":\"perm\",\"key\":\"1.public.orders\"}"));
		assertTrue(lineage.contains("{\"type\":\"bi_report\",\"key\":\"40.bi_report.1_201\"}"));
		assertEquals(4, lineage.trim().split("\n").length);
		assertTrue(Files.readString(standIns.out.resolve("query_log_1"))
				.contains("SELECT orders.status, COUNT(*) FROM public.orders AS orders GROUP BY orders.status"));
	}

	/**
	 * The sales dashboard gets a first tile whose query 20 has eleven dimensions, and the
	 * campaigns dashboard loses its folder while its merged tile gets a query of its own.
	 */
	@Test
	void keysOfDifferentQueriesStayApartAndADashboardWithoutAFolderKeepsItsMeasures() throws Exception {
		JSONObject content = (JSONObject) new JSONParser().parse(Files.readString(Path.of("stubs/looker.json")));
		JSONArray dashboards = (JSONArray) content.get("dashboards");
		JSONObject orders = (JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) content.get("lookml_models")).get(0)).get("explores")).get(0);
		JSONArray fields = new JSONArray();
		// The Looker server answers 404 when a query field is missing from its explore, so each of
		// the eleven fields is also added to the orders explore.
		for (int d = 0; d <= 10; d++) {
			((JSONArray) ((JSONObject) orders.get("fields")).get("dimensions")).add(new JSONObject(Map.of("name", "orders.d" + d, "sql", "${TABLE}.d" + d, "suggest_dimension", "orders.d" + d)));
			fields.add("orders.d" + d);
		}
		// With eleven dimensions, query 20's last index is 10. The id 20 and index 10 have the
		// same digits as id 201 and index 0 in the status dimension's key 201_0.
		JSONObject wide = new JSONObject(Map.of("id", 20, "model", "ecommerce", "view", "orders", "fields", fields, "share_url", "http://localhost:8001/x/q20"));
		((JSONArray) ((JSONObject) dashboards.get(0)).get("dashboard_elements")).add(0, new JSONObject(Map.of("id", "10", "query", wide)));
		JSONObject campaigns = (JSONObject) dashboards.get(1);
		campaigns.remove("folder");
		JSONObject merged = (JSONObject) ((JSONArray) campaigns.get("dashboard_elements")).get(1);
		((JSONObject) merged.get("result_maker")).put("query", new JSONObject(Map.of("id", 204, "model", "marketing", "view", "campaigns",
				"fields", List.of("campaigns.total_spend"), "share_url", "http://localhost:8001/x/q204")));
		Path file = Files.createTempFile("looker", ".json");
		Files.writeString(file, content.toJSONString());
		// The default servers are closed before the field is replaced, because the AfterEach
		// method closes only the current value.
		standIns.close();
		standIns = new StandIns(file.toString());
		// The new StandIns has its own out folder, so received must point into it.
		received = standIns.out.resolve("bi_server_40");
		standIns.connect("");
		new GBMSyncManager().startProcess();

		Object statusKey = ((List<?>) read("bi_report").get("1_201").get("dimension_keys")).get(0);
		// The first dimension key of report 1_201 must still resolve to orders.status, not to a
		// dimension of query 20.
		assertEquals("orders.status", read("bi_dimension").get(statusKey).get("name"));
		Set<Object> measures = read("bi_measure").values().stream().map(m -> m.get("name")).collect(Collectors.toSet());
		// campaigns.total_spend comes from the merged tile of the dashboard that lost its folder.
		assertTrue(measures.containsAll(List.of("campaigns.total_spend", "orders.total_amount")), measures.toString());
	}

	@Test
	void settingsTheSyncRestsOn() throws Exception {
		standIns.connect(";load.images=false;remove.old=false");
		new GBMSyncManager().startProcess();

		assertEquals(REPORT_IMAGES, images());
		for (String image : REPORT_IMAGES) {
			// With load.images=false every report image must equal the placeholder byte for byte.
			assertArrayEquals(placeholder(), Files.readAllBytes(received.resolve(image)), image);
		}
		assertEquals("false", Files.readString(received.resolve("remove_old")));
	}

	@Test
	void aWrongLookerSecretEndsTheRunWithItsFailuresLogged() throws Exception {
		StringWriter log = new StringWriter();
		// The layout "%p %m%n" writes the level before the message, so an ERROR message that
		// starts with LookerFolderProvider reads "ERROR LookerFolderProvider".
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getLogger(LookerUtils.class).addAppender(appender);
		try {
			// A wrong bi.client.secret makes the Looker server refuse the login with 404.
			GBMSyncManager.main(new String[] { standIns.url(";bi.client.secret=WRONG") });
		} finally {
			// The appender is removed in finally so later tests' logging does not go into this
			// writer.
			Logger.getLogger(LookerUtils.class).removeAppender(appender);
		}

		assertTrue(log.toString().contains("ERROR LookerFolderProvider"), log.toString());
		// No lineage file shows that the run ended before the lineage step.
		assertFalse(new File(standIns.out.toFile(), "lineage").exists());
	}
}
