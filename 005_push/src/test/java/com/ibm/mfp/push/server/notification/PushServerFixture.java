/*
 * Starts the push web application in an embedded Jetty server and gives tests a way to send HTTP
 * requests to its REST root. The constructor must run first. It sets system properties and JNDI
 * entries before start, because the web application reads them while it boots, and it then records
 * the bound port in base. call sends one request and returns its status and body as strings, and
 * expect wraps call with a status assertion. service reads the running service object from the
 * servlet context, and stop shuts Jetty down.
 */
package com.ibm.mfp.push.server.notification;

import static org.junit.Assert.assertEquals;

import com.ibm.mfp.push.server.core.PushServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The push server's web application (src/main/webapp) in Jetty on a free loopback port, its store on
 * an in-memory Derby database, with settings given as JNDI entries (which override
 * WEB-INF/conf/pwserver.properties) and as the system properties WEB-INF/jetty-env.xml reads.
 */
public class PushServerFixture {
	private final Server server;
	private final WebAppContext webapp;
	/**
	 * Absolute URL ending in /imfpush/v1/, to which call appends relative paths such as apps/.
	 */
	public final String base;

	public PushServerFixture(String database, Map<String, String> settings) throws Exception {
		// Each database name gives its own in-memory Derby database, so fixtures with different
		// names share no data; the property is process-wide, so it has to be set before start and
		// a later fixture overwrites it.
		System.setProperty("mfp.push.db.url", "jdbc:derby:memory:" + database + ";create=true");
		// Port 0 lets the system pick a free port; the port actually bound is read from the
		// connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			// Each setting is bound both as a JNDI env entry (the true flag lets it override a
			// web.xml entry) and as a system property, so either kind of lookup finds it.
			new EnvEntry(server, setting.getKey(), setting.getValue(), true);
			System.setProperty(setting.getKey(), setting.getValue());
		}
		webapp = new WebAppContext("src/main/webapp", "/imfpush");
		// Parent-first loading makes the webapp use the test classpath's classes, which keeps the
		// cast in service() to the same PushServiceImpl class the test sees.
		webapp.setParentLoaderPriority(true);
		// With this set, a failing startup makes server.start() throw instead of leaving an
		// unavailable context, so a broken setup fails the test at once.
		webapp.setThrowUnavailableOnStartupException(true);
		// EnvConfiguration and PlusConfiguration process jetty-env.xml and the JNDI entries;
		// without them the EnvEntry bindings above would not reach the webapp.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/imfpush/v1/";
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The service the bootstrap started. */
	public PushServiceImpl service() {
		// Gives null if the web application stored nothing under that attribute name.
		return (PushServiceImpl) webapp.getServletContext().getAttribute("PushService");
	}

	/** Status and body of a request; headers are name, value pairs. */
	public String[] call(String method, String path, String json, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Headers are read in pairs, so callers must pass an even count.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		// A null json sends neither a body nor a Content-Type header.
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for 4xx and 5xx answers, so the error
		// stream is read there instead; it can be null when the answer has no body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		// The status is returned as a string, so callers compare it with String.valueOf.
		return new String[] { String.valueOf(status), body.toString("UTF-8") };
	}

	/** The body of a request answered with the given status. */
	public String expect(int status, String method, String path, String json, String... headers) throws Exception {
		String[] answer = call(method, path, json, headers);
		// The failure message carries method, path and body, so a wrong status also shows the
		// server's explanation.
		assertEquals(method + " " + path + ": " + answer[1], String.valueOf(status), answer[0]);
		return answer[1];
	}
}
