/*
 * Runs a manual check of the driver from the command line. Loading the driver class registers it,
 * and DriverManager then opens a connection for the URL. The program prints the schemas, tables
 * and columns from that connection's metadata, one value per line, then starts a sync process.
 */
package com.raltaro.jdbc;

import com.raltaro.api.utils.gbm.GBMSyncManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class TestDriver {
	public static void main(String[] args) {
		TestDriver td = new TestDriver();
		td.run(args);
	} // main

	private void run(String[] args) {
		// Set up the URL: the first argument when one is given
		String URL = args.length > 0 ? args[0] : "jdbc:nik:thin:@localhost:80:XE;LookerDemo=url33;bi_source_id=40";
		String username = "username";
		String password = "password";

		try {

			out("Trying to get the driver");
			// Loading the class runs LookerDriver's static block, which registers a driver
			// instance with DriverManager before getConnection looks for one.
			Class.forName("com.raltaro.jdbc.LookerDriver");
			out("LookerDriver is registered");
			// DriverManager passes username and password in the Properties, which connect only
			// logs by key.
			Connection con = DriverManager.getConnection(URL, username, password);
			
			DatabaseMetaData dmd = con.getMetaData();

			// retrieve a list of schemas
			ResultSet rs = dmd.getSchemas();
			while (rs.next()) {
				String value = rs.getString(DriverConst.DB_OBJECT_NAME.TABLE_SCHEM.name());
				out(value);
			}
			rs.close();

			// retrieve a list of tables
			ResultSet rs1 = dmd.getTables(null, "*", "*", null);
			while (rs1.next()) {
				out(rs1.getString(DriverConst.DB_OBJECT_NAME.TABLE_SCHEM.name()));
				out(rs1.getString(DriverConst.DB_TABLE.TABLE_NAME.name()));
				out(rs1.getString(DriverConst.DB_TABLE.TABLE_TYPE.name()));
				out(rs1.getString(DriverConst.DB_TABLE.REMARKS.name()));
			}
			rs1.close();

			// retrieve a list of columns
			ResultSet rs2 = dmd.getColumns(null, "*", "*", null);
			while (rs2.next()) {
				out(rs2.getString(DriverConst.DB_OBJECT_NAME.TABLE_SCHEM.name()));
				out(rs2.getString(DriverConst.DB_TABLE.TABLE_NAME.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.COLUMN_NAME.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.DATA_TYPE.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.TYPE_NAME.name()));
				out(rs2.getInt(DriverConst.DB_COLUMN.ORDINAL_POSITION.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.COLUMN_DEF.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.REMARKS.name()));
				out(rs2.getString(DriverConst.DB_COLUMN.IS_NULLABLE.name()));
			}
			rs2.close();
			con.close();
			// The sync step has its own catch, so its failure prints one line and does not reach
			// the outer stack-trace handler.
			try {
				GBMSyncManager lookerManager = new GBMSyncManager(); 
				lookerManager.startProcess();
			} catch (Exception e) {
				System.out.println("ERROR::::: "+ e);
			}

		}
		// Trap the errors
		catch (Exception ex) {
			ex.printStackTrace();
		}
	} // run

	private void out(Object str) {
		System.out.println(str);
	} // out

} // class TestDriver
