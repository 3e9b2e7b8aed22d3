/*
 * Runs a JDK HttpServer on a free loopback port for each test and checks the Cloudant and
 * analytics helpers against it. One handler routes by path: /_all_dbs needs Basic admin:pw and
 * lists two databases, /analytics/console/ returns HTML, / returns a CouchDB greeting, and every
 * other path gets a 404 JSON error. A null result from a check means no error.
 */
package com.ibm.ralsalor.config.util.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The Cloudant and analytics server checks against a small CouchDB-like server on loopback.
 */
public class NoSQLServerChecksTest {

	private HttpServer server;
	private String url;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Stays 200 unless the credentials are wrong (401) or the path is unknown (404).
			int status = 200;
			String body;
			if (path.equals("/_all_dbs")) {
				// "admin:pw" in Base64
				if ("Basic YWRtaW46cHc=".equals(auth)) {
					body = "[\"runtime_db\",\"config_db\"]";
				} else {
					status = 401;
					body = "{\"error\":\"unauthorized\",\"reason\":\"Name or password is incorrect.\"}";
				}
			} else if (path.equals("/analytics/console/")) {
				body = "<html/>";
			} else if (path.equals("/")) {
				body = "{\"couchdb\":\"Welcome\",\"version\":\"2.3.1\"}";
			} else {
				status = 404;
				body = "{\"error\":\"not_found\",\"reason\":\"missing\"}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is taken from the encoded bytes, not the string length.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The real port can only be read after binding, because port 0 was requested.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, releasing its port after each test.
		server.stop(0);
	}

	@Test
	public void cloudantAccountChecks() {
		assertTrue(CloudantUtil.isURLConnectable(url));
		assertNull(CloudantUtil.checkAccountConnectivity(url, "admin", "pw"));
		assertTrue(CloudantUtil.isDatabaseAlreadyCreated(url, "admin", "pw", "config_db"));
		// The listing holds only runtime_db and config_db.
		assertFalse(CloudantUtil.isDatabaseAlreadyCreated(url, "admin", "pw", "other_db"));

		// The wrong password gets the 401 reply, whose error and reason fields are joined with ":
		// ".
		CloudantUtil.CloudantError error = CloudantUtil.checkAccountConnectivity(url, "admin", "wrong");
		assertTrue(error.isAuthenticationError());
		assertEquals("unauthorized: Name or password is incorrect.", error.getErrorAndReason());
	}

	@Test
	public void analyticsConsoleAndDataServerChecks() {
		assertNull(AnalyticsUtil.checkAnalyticsConsoleConnection(url + "/analytics/console/"));
		// This path falls to the 404 branch, yet the data server check reports no error.
		assertNull(AnalyticsUtil.checkAnalyticsDataServerConnection(url + "/analytics-service"));
		// The console check on an unknown path reports an HTTP connection failure.
		assertEquals(EAnalyticsConnectionErrorType.HttpConnectionFailure,
				AnalyticsUtil.checkAnalyticsConsoleConnection(url + "/missing").getErrorType());
	}
}
