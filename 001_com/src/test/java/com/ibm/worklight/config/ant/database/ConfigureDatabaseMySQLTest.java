/*
 * Runs the mysql and appcenter-mysql targets of the example database build against a MariaDB
 * server started once for the class and stopped after it, then checks the logged messages and the
 * tables that result. If the server binaries are absent, the assumption in start skips the whole
 * class. All tests share one server, so a database that one test creates may already exist when
 * another runs. For that reason, tests using mfppush run the mysql target first and do not depend
 * on test order.
 */
package com.ibm.worklight.config.ant.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * {@code <configuredatabase>} and the Application Center wrapper on the MySQL path, against a
 * MariaDB server started for the test.
 */
public class ConfigureDatabaseMySQLTest {

	private static MariaDBServer server;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeTrue("mariadb-server is not installed", MariaDBServer.isInstalled());
		server = new MariaDBServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Builds the user properties the build reads: the database, its user's password, the loopback
	 * host and given port, the server's root password, and the path of the jar or folder holding
	 * the MySQL JDBC driver class, taken from its code source.
	 */
	private static Map<String, String> properties(String database, String password, int port) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("mysql.database", database);
		properties.put("mysql.host", "127.0.0.1");
		properties.put("mysql.port", Integer.toString(port));
		properties.put("mysql.password", password);
		properties.put("mysql.root.password", MariaDBServer.ROOT_PASSWORD);
		properties.put("mysql.driver", new File(com.mysql.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return properties;
	}

	/**
	 * Lists the tables of one database sorted by name, logging in as pushuser with pushpw rather
	 * than as root, so it only succeeds once that account can reach the database.
	 */
	private static Set<String> tables(String database) throws Exception {
		Set<String> names = new TreeSet<String>();
		try (Connection conn = DriverManager.getConnection(server.url() + database, "pushuser", "pushpw");
				ResultSet rs = conn.createStatement().executeQuery("SHOW TABLES")) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		}
		return names;
	}

	@Test
	public void databaseAndUserCreatedThroughTheAdministratorThenFound() throws Exception {
		// On the first run mfpnew does not exist yet, so the log must show both the database and
		// the Push tables being created.
		String first = AntBuild.run("mysql", properties("mfpnew", "pushpw", server.port));
		assertTrue(first, first.contains("Creating database mfpnew..."));
		assertTrue(first, first.contains("The Push tables were created."));
		assertTrue(tables("mfpnew").toString(), tables("mfpnew").containsAll(Set.of("PUSH_VERSION", "PUSH_APPS", "PUSH_DEVICES", "PUSH_WEBHOOK_FEED")));

		// A second run with the same properties must report both the database and the tables as
		// already present instead of creating them.
		String second = AntBuild.run("mysql", properties("mfpnew", "pushpw", server.port));
		assertTrue(second, second.contains("Database mfpnew exists."));
		assertTrue(second, second.contains("The Push tables already exist in the database."));
	}

	@Test
	public void wrongPasswordAndUnreachableServerReported() throws Exception {
		// Makes sure mfppush and its user exist with password pushpw, so the next run fails on the
		// password rather than on a missing database.
		AntBuild.run("mysql", properties("mfppush", "pushpw", server.port));
		try {
			AntBuild.run("mysql", properties("mfppush", "wrong", server.port));
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Cannot access the database mfppush: wrong user name or password"));
		}
		int freePort;
		// Binding port 0 lets the system pick a free loopback port; closing the socket at once
		// leaves nothing listening there, which gives the unreachable-server case.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = socket.getLocalPort();
		}
		try {
			AntBuild.run("mysql", properties("mfppush", "pushpw", freePort));
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No database server is listening on host 127.0.0.1 at port " + freePort + "."));
		}
	}

	@Test
	public void applicationCenterWrapperUsesTheExistingDatabase() throws Exception {
		// The mysql target creates mfppush first, so the wrapper must reuse it and log no Creating
		// database line.
		AntBuild.run("mysql", properties("mfppush", "pushpw", server.port));
		String log = AntBuild.run("appcenter-mysql", properties("mfppush", "pushpw", server.port));
		assertFalse(log, log.contains("Creating database"));
		assertTrue(tables("mfppush").toString(), tables("mfppush").contains("APPCNTR_VERSION"));
		// With limit -1 the split keeps trailing empty pieces, so the piece count minus one is the
		// number of times the message occurs. For example, "a MSG b" gives 2 pieces, which is a
		// count of 1. The message must appear exactly once.
		assertEquals(log, 1, log.split("The ApplicationCenter tables were created.", -1).length - 1);
	}
}
