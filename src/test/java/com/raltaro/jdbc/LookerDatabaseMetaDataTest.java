/*
 * Checks that the driver's DatabaseMetaData shows Looker models as schemas, explores as tables and
 * explore fields as columns, using the name patterns and type filters of the JDBC calls. One
 * StandIns serves every test in the class. The rows helper flattens a result set into one
 * space-joined line per row for plain list comparison.
 */
package com.raltaro.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LookerDatabaseMetaDataTest {

	private static StandIns standIns;

	@BeforeAll
	static void start() throws Exception {
		standIns = new StandIns();
	}

	@AfterAll
	static void stop() {
		standIns.close();
	}

	/**
	 * String.join writes a null value as "null" and an empty one as nothing. So a null
	 * TABLE_CATALOG gives "ecommerce null", and an empty IS_NULLABLE leaves a trailing space.
	 */
	private static List<String> rows(ResultSet rows, String... columns) throws SQLException {
		List<String> lines = new ArrayList<>();
		while (rows.next()) {
			List<String> values = new ArrayList<>();
			for (String column : columns) {
				values.add(rows.getString(column));
			}
			lines.add(String.join(" ", values));
		}
		return lines;
	}

	@Test
	void modelsExploresAndFieldsAreSchemasTablesAndColumns() throws Exception {
		DatabaseMetaData metaData = standIns.connect("").getMetaData();

		assertEquals(List.of("ecommerce null", "marketing null"), rows(metaData.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
		// "e%" matches only the ecommerce schema, and "*" matches every table name.
		assertEquals(List.of("ecommerce orders TABLE Every order placed online", "ecommerce customers TABLE Customers"),
				rows(metaData.getTables(null, "e%", "*", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"));
		// "_" matches one character, so "marketin_" matches marketing.
		assertEquals(List.of("marketing campaigns"), rows(metaData.getTables(null, "marketin_", null, new String[] { "TABLE" }),
				"TABLE_SCHEM", "TABLE_NAME"));
		// Explores are reported only as TABLE, so a VIEW filter finds nothing.
		assertEquals(List.of(), rows(metaData.getTables(null, null, null, new String[] { "VIEW" }), "TABLE_NAME"));

		// DATA_TYPE holds java.sql.Types codes: 2 NUMERIC, 12 VARCHAR, 93 TIMESTAMP, 16 BOOLEAN.
		// TYPE_NAME is the Looker field type, and measures follow dimensions in ORDINAL_POSITION.
		assertEquals(List.of("orders.id 2 number 1", "orders.status 12 string 2", "orders.created_date 93 date_date 3",
				"orders.is_returned 16 yesno 4", "orders.count 2 count 5", "orders.total_amount 2 sum 6"),
				rows(metaData.getColumns(null, "ecommerce", "orders", null), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "ORDINAL_POSITION"));
		// "*" matches all schemas and "%.count" keeps only the customers count field, whose
		// REMARKS is its description.
		assertEquals(List.of("customers customers.count 3 Number of customers "),
				rows(metaData.getColumns(null, "*", "c%", "%.count"), "TABLE_NAME", "COLUMN_NAME", "ORDINAL_POSITION", "REMARKS", "IS_NULLABLE"));
	}

	@Test
	void aWrongClientSecretThrows() throws Exception {
		// Opening the connection succeeds with a wrong secret; the failure only appears once
		// getSchemas needs Looker.
		DatabaseMetaData metaData = standIns.connect(";bi.client.secret=WRONG").getMetaData();

		assertThrows(SQLException.class, metaData::getSchemas);
	}
}
