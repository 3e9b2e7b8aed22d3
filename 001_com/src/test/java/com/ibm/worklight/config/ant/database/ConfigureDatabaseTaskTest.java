/*
 * Runs the derby and appcenter-derby targets of the example database build on embedded Derby
 * databases inside a per-test temporary folder, then reads the tables back through JDBC metadata.
 * It also checks two helpers the database setup relies on: feeding standard input to a local
 * command, and returning a connection failure as a value.
 */
package com.ibm.worklight.config.ant.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.exec.ExecUtil;

/**
 * {@code <configuredatabase>} and the Application Center wrapper on embedded Derby.
 */
public class ConfigureDatabaseTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the names of the tables in one schema of the database at url, in metadata order. The
	 * URL has no create flag, so the database must already exist.
	 */
	private static List<String> tables(String url, String schema) throws Exception {
		List<String> names = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(url); ResultSet rs = conn.getMetaData().getTables(null, schema, "%", null)) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		return names;
	}

	@Test
	public void derbyDatabaseAndPushTablesCreatedThenFound() throws Exception {
		String dir = tmp.newFolder("derby").getAbsolutePath();

		// derby.dir tells the build where to place its Derby databases; the Push database then
		// sits in the MFPPUSH folder under it, in schema MFPPUSH.
		String first = AntBuild.run("derby", Collections.singletonMap("derby.dir", dir));
		assertTrue(first, first.contains("The database is being created..."));
		assertTrue(first, first.contains("The Push tables were created."));
		List<String> tables = tables("jdbc:derby:" + dir + File.separator + "MFPPUSH", "MFPPUSH");
		assertTrue(tables.toString(), tables.containsAll(List.of("PUSH_VERSION", "PUSH_APPS", "PUSH_DEVICES", "PUSH_SUBSCRIPTIONS", "PUSH_WEBHOOK_FEED")));

		// A second run on the same folder must not recreate the database and must leave the table
		// list exactly as it was.
		String second = AntBuild.run("derby", Collections.singletonMap("derby.dir", dir));
		assertFalse(second, second.contains("The database is being created..."));
		assertTrue(second, second.contains("The Push tables already exist in the database."));
		assertEquals(tables, tables("jdbc:derby:" + dir + File.separator + "MFPPUSH", "MFPPUSH"));
	}

	@Test
	public void applicationCenterWrapperCreatesItsDerbyDatabase() throws Exception {
		String dir = tmp.newFolder("appcenter").getAbsolutePath();

		AntBuild.run("appcenter-derby", Collections.singletonMap("derby.dir", dir));
		// The Application Center build puts its database in an APPCNTR folder under schema
		// APPCENTER, and only the version table is expected there.
		assertEquals(List.of("APPCNTR_VERSION"), tables("jdbc:derby:" + dir + File.separator + "APPCNTR", "APPCENTER"));
	}

	@Test(timeout = 20000)
	public void localCommandReadsItsInputToTheEnd() throws Exception {
		// As DB2 database creation on this host feeds its statements to "db2 -s".
		String statements = "CONNECT TO MFPPUSH\nQUIT\n";
		// cat echoes its input, so identical output shows the whole stream reached the command and
		// its output was read to the end; the test timeout turns a hang into a failure.
		ExecResult result = ExecUtil.createLocalSession().execCommand("cat", new ByteArrayInputStream(statements.getBytes("UTF-8")));
		assertEquals(0, result.exitStatus);
		assertEquals(statements, result.output);
	}

	@Test
	public void urlThatTheDriverDeclinesReportedAsAnError() {
		// The MySQL driver takes only "jdbc:mysql://" URLs.
		SQLException error = DatabaseUtil.isConnectableToDatabase("jdbc:mysql:127.0.0.1/mfppush", null, "pushuser", "pushpw", "com.mysql.jdbc.Driver",
				getClass().getClassLoader(), "SELECT 1");
		assertNotNull(error);
	}
}
