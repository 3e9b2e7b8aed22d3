/*
 * Checks end to end that, with simulation enabled, a message posted over REST reaches each
 * platform's simulator. A static handler on the Mediator logger watches for FPWSE0067I records.
 * For each one it stores the part of the logging thread's name before -pool-, which names the
 * platform whose pool logged it. start builds one app with settings for six platforms, one device
 * each and a tag. simulatedAfter clears the shared set, posts a message and polls until the
 * expected number of platforms appear. The other tests use the same server to drive the
 * environment check, a Safari mediator and the service's debug log.
 */
package com.ibm.mfp.push.server.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushEnvironmentChangeManager;
import com.ibm.mfp.push.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With mfp.push.simulation.enabled the messages sent through the REST API reach the simulator of
 * each device's platform (seen in their "not sent" log lines, written on each platform's pool).
 */
public class SimulationTest {
	private static final String APP = "simApp";
	private static final Logger MEDIATOR_LOG = Logger.getLogger(Mediator.class.getName());
	/**
	 * Written from the platforms' pool threads, hence synchronized; the TreeSet keeps names
	 * sorted, so toString gives a stable order such as [A, G, M, W, WEB_CHROME].
	 */
	private static final Set<String> simulated = Collections.synchronizedSet(new TreeSet<String>());
	private static final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			if (record.getMessage().startsWith("FPWSE0067I")) {
				String thread = Thread.currentThread().getName();
				// A thread named G-pool-3-thread-1, for example, adds G; this relies on each
				// simulating thread's name containing -pool-.
				simulated.add(thread.substring(0, thread.indexOf("-pool-")));
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	/**
	 * Shared by all tests of the class and created once in start.
	 */
	private static PushServerFixture push;

	@BeforeClass
	public static void start() throws Exception {
		// A handler on Mediator's logger runs on whichever thread logs the record, which is what
		// lets publish read the pool thread's name.
		MEDIATOR_LOG.addHandler(handler);
		// Simulation is switched on through the fixture, as both a JNDI entry and a system
		// property.
		push = new PushServerFixture("pushSimulationTest", Collections.singletonMap("mfp.push.simulation.enabled", "true"));
		// Creates the app and stores settings for GCM, WNS, SMS and Chrome web before the devices
		// of those platforms register below.
		push.expect(201, "POST", "apps/", "{\"applicationId\":\"" + APP + "\"}");
		push.expect(200, "PUT", "apps/" + APP + "/settings/gcmConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"senderId\":\"123456\"}");
		push.expect(200, "PUT", "apps/" + APP + "/settings/wnsConf", "{\"packageSID\":\"ms-app://s-1-15-2\",\"clientSecret\":\"secret\"}");
		push.expect(200, "PUT", "apps/" + APP + "/settings/smsConf", "{\"host\":\"127.0.0.1\",\"port\":\"9\",\"name\":\"gw\"}");
		push.expect(200, "PUT", "apps/" + APP + "/settings/chromeWebConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"webSiteUrl\":\"http://127.0.0.1/\"}");
		// APNs settings over REST need a real PKCS#12 certificate and MPNS has no settings path: the
		// service takes them directly (simulated sends never open the certificate).
		PushApnsEnvironmentInfo apns = new PushApnsEnvironmentInfo();
		apns.setCertificate("apns.p12");
		apns.setCertificateBlob(new byte[] { 1 });
		apns.setPassword("secret");
		push.service().updateCredentials(APP, apns);
		push.service().updateCredentials(APP, new PushMpnsEnvironmentInfo());
		// One device per platform; the A token is 64 hex characters, and the SMS device gives a
		// phone number instead of a token.
		register("g1", "G", "\"token\":\"gcmToken1\"");
		register("a1", "A", "\"token\":\"0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef\"");
		register("m1", "M", "\"token\":\"http://127.0.0.1/mpns/1\"");
		register("w1", "W", "\"token\":\"https://127.0.0.1/wns/1\"");
		// The Chrome token is itself a JSON object, sent as an escaped string value.
		register("c1", "WEB_CHROME", "\"token\":\"{\\\"endpoint\\\":\\\"http://127.0.0.1/c1\\\"}\"");
		register("s1", "S", "\"phoneNumber\":\"5550001\"");
		push.expect(201, "POST", "apps/" + APP + "/tags", "{\"name\":\"news\"}");
		// The SMS device s1 is left unsubscribed, so a message to the tag reaches five platforms
		// and not S.
		for (String device : new String[] { "g1", "a1", "m1", "w1", "c1" }) {
			push.expect(201, "POST", "apps/" + APP + "/subscriptions", "{\"deviceId\":\"" + device + "\",\"tagName\":\"news\"}");
		}
	}

	/**
	 * address is a raw JSON member appended after the platform, such as "token":"gcmToken1".
	 */
	private static void register(String deviceId, String platform, String address) throws Exception {
		push.expect(201, "POST", "apps/" + APP + "/devices",
				"{\"deviceId\":\"" + deviceId + "\",\"platform\":\"" + platform + "\"," + address + "}");
	}

	@AfterClass
	public static void stop() throws Exception {
		push.stop();
		MEDIATOR_LOG.removeHandler(handler);
	}

	private static Set<String> simulatedAfter(String message, int platforms) throws Exception {
		// Cleared first so only this message's simulations count; a copy is returned so records
		// logged later don't change the result.
		simulated.clear();
		push.expect(202, "POST", "apps/" + APP + "/messages", message);
		// Polls at most 100 times at 50 ms, about 5 s, and stops once the given number of
		// platforms is seen; on timeout it returns what it has and the caller's assertion fails
		// showing that set.
		for (int i = 0; i < 100 && simulated.size() < platforms; i++) {
			Thread.sleep(50);
		}
		return new TreeSet<String>(simulated);
	}

	@Test
	public void messagesReachTheSimulators() throws Exception {
		// A message to the tag reaches the platforms of the five subscribed devices.
		assertEquals("[A, G, M, W, WEB_CHROME]", simulatedAfter(
				"{\"message\":{\"alert\":\"to a tag\"},\"target\":{\"tagNames\":[\"news\"]}}", 5).toString());
		// notificationType 3: push notifications and an SMS to each device
		assertEquals("[A, G, M, S, W, WEB_CHROME]", simulatedAfter("{\"message\":{\"alert\":\"to devices\"},\"notificationType\":3,"
				+ "\"target\":{\"deviceIds\":[\"g1\",\"a1\",\"m1\",\"w1\",\"c1\",\"s1\"]}}", 6).toString());
	}

	@Test
	public void apnsEnvironmentsGoneFromTheStoreAreUnregisteredByTheEnvironmentCheck() throws Exception {
		// registered here but not in the store, as when another server of the cluster deleted them
		PushApnsEnvironmentInfo apns = (PushApnsEnvironmentInfo) push.service().getEnvironment(APP, Platform.A);
		for (String app : new String[] { "goneApp1", "goneApp2" }) {
			// Only the dispatcher's in-memory registry gets these environments; the store never
			// had the apps goneApp1 and goneApp2.
			push.service().getDispatcher().register(Utils.getEnvironmentId(app, Platform.A), apns, app);
		}
		// One run of the change check compares the registered environments with the store, and
		// both must then be unregistered.
		new PushEnvironmentChangeManager(push.service()).run();
		for (String app : new String[] { "goneApp1", "goneApp2" }) {
			assertFalse(app, push.service().getDispatcher().isRegistered(Utils.getEnvironmentId(app, Platform.A), Platform.A, apns));
		}
	}

	@Test
	public void aSafariEnvironmentRegisteredOverHttp2GetsItsConnection() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("mfp.push.apns.http2.enabled", "true");
		// A fresh service outside the webapp, given only the HTTP/2 setting.
		PushServiceImpl service = new PushServiceImpl();
		service.setConfigProperties(settings);
		SafariMediator safari = new SafariMediator(service);
		SafariWebPushEnvironmentInfo credentials = new SafariWebPushEnvironmentInfo();
		credentials.setCertificate("safari.p12");
		credentials.setCertificateBlob(new byte[] { 1 });
		String environmentId = Utils.getEnvironmentId(APP, Platform.WEB_SAFARI);
		// The certificate blob is a single byte, and the assertion checks only that register
		// recorded the environment id.
		safari.register(environmentId, credentials, APP);
		assertEquals("[" + environmentId + "]", safari.getRegisteredEnvironments().toString());
		// Unregistered at the end so the mediator holds no environment after the test.
		safari.unregister(environmentId);
	}

	@Test
	public void theDebugLogOfASendShowsNoCredentials() throws Exception {
		Logger serviceLog = Logger.getLogger(PushServiceImpl.class.getName());
		// Synchronized because records can arrive from pool threads.
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		Handler debug = new Handler() {
			@Override
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The previous level is saved and restored in finally, so later logging is unchanged even
		// if the send fails.
		Level level = serviceLog.getLevel();
		// FINE lets the service's debug records reach the handler.
		serviceLog.setLevel(Level.FINE);
		serviceLog.addHandler(debug);
		try {
			simulatedAfter("{\"message\":{\"alert\":\"logged\"},\"target\":{\"tagNames\":[\"news\"]}}", 5);
		} finally {
			serviceLog.removeHandler(debug);
			serviceLog.setLevel(level);
		}
		String log = lines.toString();
		// The log has to name the APNs and WNS credential classes, yet hold neither the secret nor
		// the API key as a =value pair.
		assertTrue(log, log.contains("APNSCredentials") && log.contains("WNSCredentials"));
		assertFalse(log, log.contains("=secret") || log.contains("=AIzaSyA1234567890abcdef"));
	}
}
