/*
 * Starts a private MariaDB server for tests. It initializes a fresh data directory in a temporary
 * folder and launches the server on a free loopback port, keeping its socket, pid file and log in
 * that folder. It then waits until the port accepts connections and sets the root password. stop
 * ends the process and deletes the folder, so each instance must be stopped when no longer needed.
 */
package com.ibm.worklight.config.ant.database;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * A MariaDB server of this machine (Debian's mariadb-server) started on a free loopback port
 * with its own data directory, and a root password set.
 */
class MariaDBServer {

	static final String ROOT_PASSWORD = "rootpw";

	private static final File SERVER = new File("/usr/sbin/mariadbd");
	private static final File INSTALL_DB = new File("/usr/bin/mariadb-install-db");

	final int port;
	private final File dir;
	private final Process process;

	static boolean isInstalled() {
		return SERVER.canExecute() && INSTALL_DB.canExecute();
	}

	MariaDBServer() throws Exception {
		dir = Files.createTempDirectory("mariadb").toFile();
		String user = System.getProperty("user.name");
		File data = new File(dir, "data");
		// Normal authentication gives root password login, which the constructor needs below to
		// log in as root over JDBC with an empty password.
		run(INSTALL_DB.getPath(), "--no-defaults", "--datadir=" + data, "--user=" + user, "--auth-root-authentication-method=normal",
				"--skip-test-db");
		// The port is chosen by binding port 0, then released so that the server can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder(SERVER.getPath(), "--no-defaults", "--datadir=" + data, "--port=" + port, "--bind-address=127.0.0.1",
				"--socket=" + new File(dir, "sock"), "--pid-file=" + new File(dir, "pid"), "--user=" + user, "--skip-log-bin")
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Polls the port every 200 ms for up to 60 seconds. If time runs out or the process exits
		// first, it stops the server and fails with the server log in the message.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline || !process.isAlive()) {
					stop();
					throw new IllegalStateException("MariaDB did not start: " + FileUtils.readFileToString(new File(dir, "server.log"), "UTF-8"));
				}
				Thread.sleep(200);
			}
		}
		// Root still has an empty password here; SET PASSWORD without a user name changes the
		// password of the connected account.
		try (Connection conn = DriverManager.getConnection(url(), "root", ""); PreparedStatement stmt = conn.prepareStatement("SET PASSWORD = PASSWORD(?)")) {
			stmt.setString(1, ROOT_PASSWORD);
			stmt.execute();
		}
	}

	String url() {
		return "jdbc:mysql://127.0.0.1:" + port + "/";
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and the
		// output becomes the error text when the exit code is non-zero.
		String output = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(Arrays.toString(command) + " failed: " + output);
		}
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
		FileUtils.deleteQuietly(dir);
	}
}
