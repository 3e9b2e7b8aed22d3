/*
 * Starts one loopback HTTP server whose contexts act as the GCM endpoint, an SMS gateway, a
 * webhook receiver and a web-push service, plus an AnalyticsServer, then starts a push server
 * fixture configured to send to them. Every peer handler goes through answer, which records what
 * it received in a synchronized list for that peer before replying. Tests post messages through
 * the fixture's REST calls and then poll those lists with waitFor, or poll the REST API and the
 * analytics events, rather than checking at once after the 202 answer. Setup creates one
 * application with GCM, SMS, webhook and web-push settings and four devices; later tests add their
 * own applications and devices to the same server.
 */
package com.ibm.mfp.push.server.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.analytics.AnalyticsServer;

/**
 * The real mediators against peers on loopback, pointed at them by the server's settings: a GCM
 * endpoint (mfp.push.gcm.endpoint) answering each registration id, an SMS gateway (the application's
 * SMS settings), a webhook receiver, and the analytics plug-in posting to the analytics stand-in.
 */
public class LoopbackMediatorsTest {
	private static final String APP = "peerApp";
	/**
	 * Each GCM entry is the Authorization header, a space, then the raw request body, so one
	 * string shows both the key and the tokens sent.
	 */
	private static final List<String> gcmRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each SMS entry is the URL-decoded query string, for example to=5550001&text=sms text.
	 */
	private static final List<String> smsRequests = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> webhookEvents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each entry is the request path, the Authorization header and the Crypto-Key header,
	 * separated by spaces.
	 */
	private static final List<String> webPushRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds busyToken once it has been refused, so the GCM peer answers Unavailable only the first
	 * time it sees that token.
	 */
	private static final Set<String> busy = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Kept so a test can check that the web-push request names the application's VAPID key.
	 */
	private static String vapidPublicKey;
	private static HttpServer peers;
	private static AnalyticsServer analytics;
	private static PushServerFixture push;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the chosen port is read back for the settings
		// below.
		peers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peers.createContext("/fcm/send", LoopbackMediatorsTest::gcm);
		peers.createContext("/sms/send", exchange -> answer(exchange, 200, smsRequests, URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8")));
		peers.createContext("/hook", exchange -> answer(exchange, 200, webhookEvents, IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
		// A context ending in a slash takes every subscription endpoint below it, such as
		// /webpush/c1, and answers 201.
		peers.createContext("/webpush/", exchange -> answer(exchange, 201, webPushRequests, exchange.getRequestURI().getPath() + " "
				+ exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("Crypto-Key")));
		peers.start();
		String peer = "http://127.0.0.1:" + peers.getAddress().getPort();
		// The analytics server is started with the same user and password that the settings give
		// the analytics plug-in.
		analytics = new AnalyticsServer("push", "analyticsSecret").start(0);
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("mfp.push.gcm.endpoint", peer + "/fcm/send");
		settings.put("mfp.push.services.ext.analytics", "com.ibm.mfp.push.server.analytics.plugin.AnalyticsPlugin");
		settings.put("mfp.push.analytics.endpoint", analytics.url());
		settings.put("mfp.push.analytics.user", "push");
		settings.put("mfp.push.analytics.password", "analyticsSecret");
		settings.put("mfp.push.messages.persist.size", "1");
		push = new PushServerFixture("pushLoopbackTest", settings);
		push.expect(201, "POST", "apps/", "{\"applicationId\":\"" + APP + "\"}");
		// The GCM key set here is the one the peer later sees as key=... in the Authorization
		// header.
		push.expect(200, "PUT", "apps/" + APP + "/settings/gcmConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"senderId\":\"123456\"}");
		// Host and port point the SMS gateway at the loopback server, and programName matches the
		// /sms/send context.
		push.expect(200, "PUT", "apps/" + APP + "/settings/smsConf", "{\"host\":\"127.0.0.1\",\"port\":\""
				+ peers.getAddress().getPort() + "\",\"name\":\"gw\",\"programName\":\"sms/send\"}");
		// h1 subscribes to both notification outcomes, which the first test waits for.
		push.expect(200, "POST", "apps/" + APP + "/webhooks", "{\"name\":\"h1\",\"url\":\"" + peer
				+ "/hook\",\"eventTypes\":\"onNotificationSuccess,onNotificationFailure\"}");
		push.expect(201, "POST", "apps/" + APP + "/devices", "{\"deviceId\":\"g1\",\"platform\":\"G\",\"token\":\"liveToken\"}");
		// The GCM peer refuses goneToken as NotRegistered, and the first test expects g2 to be
		// removed because of it.
		push.expect(201, "POST", "apps/" + APP + "/devices", "{\"deviceId\":\"g2\",\"platform\":\"G\",\"token\":\"goneToken\"}");
		push.expect(201, "POST", "apps/" + APP + "/devices", "{\"deviceId\":\"s1\",\"platform\":\"S\",\"phoneNumber\":\"5550001\"}");
		// a browser subscription (the browser's key pair and secret) and the application's VAPID keys
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// Web push keys use the P-256 curve.
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair vapid = generator.generateKeyPair();
		vapidPublicKey = point(vapid);
		// The VAPID private key is sent as the private scalar in base64url without padding, next
		// to its public point.
		push.expect(200, "PUT", "apps/" + APP + "/settings/chromeWebConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"webSiteUrl\":\"http://127.0.0.1/\","
				+ "\"vapidPublicKey\":\"" + vapidPublicKey + "\",\"vapidPrivateKey\":\""
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(((ECPrivateKey) vapid.getPrivate()).getS().toByteArray()) + "\"}");
		// The subscription JSON is escaped twice because it travels as a string value, the device
		// token, inside the device JSON. Its endpoint is the loopback web-push context and its
		// p256dh is a freshly generated public point, with a 16-byte auth secret.
		String subscription = "{\\\"endpoint\\\":\\\"" + peer + "/webpush/c1\\\",\\\"keys\\\":{\\\"p256dh\\\":\\\""
				+ point(generator.generateKeyPair()) + "\\\",\\\"auth\\\":\\\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[16]) + "\\\"}}";
		push.expect(201, "POST", "apps/" + APP + "/devices", "{\"deviceId\":\"c1\",\"platform\":\"WEB_CHROME\",\"token\":\"" + subscription + "\"}");
	}

	/** A public key as the browsers write it: the uncompressed point, base64url. */
	private static String point(KeyPair keys) {
		ECPoint w = ((ECPublicKey) keys.getPublic()).getW();
		// 65 bytes: the 0x04 uncompressed marker, then X and Y at 32 bytes each.
		byte[] point = new byte[65];
		point[0] = 4;
		for (int i = 0; i < 2; i++) {
			byte[] coordinate = (i == 0 ? w.getAffineX() : w.getAffineY()).toByteArray();
			// BigInteger.toByteArray can give 33 bytes, with a leading sign byte, or fewer than 32
			// when the value has leading zeros. Copying the last min(32, length) bytes
			// right-aligned handles both cases.
			int length = Math.min(32, coordinate.length);
			// For example, a 33-byte X is copied from offset 1 to position 1. A 31-byte Y goes to
			// position 1+32+32-31=34, which leaves byte 33 as zero padding.
			System.arraycopy(coordinate, coordinate.length - length, point, 1 + 32 * i + 32 - length, length);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(point);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stopped in the reverse order of starting: the push server first, then the peers it sends
		// to.
		push.stop();
		analytics.stop();
		peers.stop(0);
	}

	/** The GCM peer: each registration id is delivered, except goneToken, which is no longer registered, and busyToken, unavailable the first time. */
	private static void gcm(HttpExchange exchange) throws java.io.IOException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		JsonArray results = new JsonArray();
		int failure = 0;
		// The request carries a registration_ids array; one result is built for each id, in the
		// same order.
		for (com.google.gson.JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("registration_ids")) {
			JsonObject result = new JsonObject();
			if (id.getAsString().equals("goneToken")) {
				result.addProperty("error", "NotRegistered");
				failure++;
			} else if (id.getAsString().equals("busyToken") && busy.add(id.getAsString())) {
				result.addProperty("error", "Unavailable");
				failure++;
			} else {
				result.addProperty("message_id", "0:" + id.getAsString());
			}
			results.add(result);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("multicast_id", 1);
		// The counts follow the results; for liveToken and goneToken this gives success 1 and
		// failure 1.
		answer.addProperty("success", results.size() - failure);
		answer.addProperty("failure", failure);
		answer.addProperty("canonical_ids", 0);
		answer.add("results", results);
		// The log entry puts the Authorization header in front of the body, and the JSON answer
		// becomes the response body.
		answer(exchange, 200, gcmRequests, exchange.getRequestHeaders().getFirst("Authorization") + " " + body, answer.toString());
	}

	private static void answer(HttpExchange exchange, int status, List<String> log, String entry, String... body) throws java.io.IOException {
		// The entry is recorded before replying, so once waitFor sees it the request is known to
		// have arrived.
		log.add(entry);
		byte[] bytes = (body.length > 0 ? body[0] : "").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// A length of -1 tells HttpExchange that no body follows, whereas 0 would announce a
		// chunked body; otherwise the length is the byte count.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String waitFor(List<String> log, String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms intervals, about five seconds, and returns the first
		// entry that contains the text.
		for (int i = 0; i < 100; i++) {
			// Iterating a synchronized list needs the list's own lock, which the handler threads
			// also take when adding.
			synchronized (log) {
				for (String entry : log) {
					if (entry.contains(text)) {
						return entry;
					}
				}
			}
			Thread.sleep(50);
		}
		// The error includes the whole log so the entries that did arrive can be seen.
		throw new AssertionError("no " + text + " in " + log);
	}

	@Test
	public void gcmPeerGetsTheMessageAndItsAnswersAreActedOn() throws Exception {
		// Targets platform G, so one request carries the tokens of g1 and g2 together.
		String sent = push.expect(202, "POST", "apps/" + APP + "/messages",
				"{\"message\":{\"alert\":\"hello peers\"},\"target\":{\"platforms\":[\"G\"]}}");
		String request = waitFor(gcmRequests, "hello peers");
		// The peer sees the configured API key in the key= form of the Authorization header.
		assertTrue(request, request.startsWith("key=AIzaSyA1234567890abcdef "));
		assertTrue(request, request.contains("liveToken") && request.contains("goneToken"));
		String messageId = JsonParser.parseString(sent).getAsJsonObject().get("messageId").getAsString();
		// the webhook receiver hears of the dispatch and of the refused token
		assertTrue(waitFor(webhookEvents, "onNotificationSuccess").contains(messageId));
		String failure = waitFor(webhookEvents, "onNotificationFailure");
		assertTrue(failure, failure.contains("NotRegistered"));
		// the device whose token is no longer registered is deleted, the other kept
		for (int i = 0; i < 100 && push.call("GET", "apps/" + APP + "/devices/g2", null)[0].equals("200"); i++) {
			Thread.sleep(50);
		}
		push.expect(404, "GET", "apps/" + APP + "/devices/g2", null);
		push.expect(200, "GET", "apps/" + APP + "/devices/g1", null);
		// the analytics plug-in posted the server's events to the analytics endpoint
		for (int i = 0; i < 100 && !analytics.events().toString().contains("NOTIFICATION_SEND_FAILURE"); i++) {
			Thread.sleep(50);
		}
		String events = analytics.events().toString();
		assertTrue(events, events.contains("APP_CREATED") && events.contains("NOTIFICATION_SEND_FAILURE")
				&& events.contains("\"notificationId\":\"" + messageId));
	}

	@Test
	public void anApplicationKeepsItsGcmKeyWhenAnotherOnTheSameKeyMovesToANewOne() throws Exception {
		for (String app : new String[] { "keyApp1", "keyApp2" }) {
			push.expect(201, "POST", "apps/", "{\"applicationId\":\"" + app + "\"}");
			// Both applications start on the same GCM key, each with a device k1 that has its own
			// token.
			push.expect(200, "PUT", "apps/" + app + "/settings/gcmConf", "{\"apiKey\":\"AIlaKrEuuuzyPai18446\",\"senderId\":\"42\"}");
			push.expect(201, "POST", "apps/" + app + "/devices", "{\"deviceId\":\"k1\",\"platform\":\"G\",\"token\":\"" + app + "Token\"}");
		}
		// Changing keyApp1's key must leave keyApp2's unchanged: its message, sent with no target,
		// must still go out under the shared key and reach keyApp2Token.
		push.expect(200, "PUT", "apps/keyApp1/settings/gcmConf", "{\"apiKey\":\"AIzaSyNewKey123456789\",\"senderId\":\"42\"}");
		push.expect(202, "POST", "apps/keyApp2/messages", "{\"message\":{\"alert\":\"shared key\"}}");
		String request = waitFor(gcmRequests, "shared key");
		assertTrue(request, request.startsWith("key=AIlaKrEuuuzyPai18446 ") && request.contains("keyApp2Token"));
	}

	@Test
	public void aTokenThatIsUnavailableIsSentAgainAloneAndItsSecondAnswerCounts() throws Exception {
		push.expect(201, "POST", "apps/", "{\"applicationId\":\"retryApp\"}");
		push.expect(200, "PUT", "apps/retryApp/settings/gcmConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"senderId\":\"123456\"}");
		for (String token : new String[] { "retryLive", "busyToken" }) {
			push.expect(201, "POST", "apps/retryApp/devices", "{\"deviceId\":\"" + token + "\",\"platform\":\"G\",\"token\":\"" + token + "\"}");
		}
		push.expect(202, "POST", "apps/retryApp/messages", "{\"message\":{\"alert\":\"busy once\"}}");
		// Waits until the analytics events name busyToken.
		for (int i = 0; i < 100 && !analytics.events().toString().contains("\"deviceToken\":\"busyToken\""); i++) {
			Thread.sleep(50);
		}
		List<String> sends = new ArrayList<String>();
		// Copies the list first so it can be scanned while handler threads keep adding.
		for (String request : new ArrayList<String>(gcmRequests)) {
			if (request.contains("busy once")) {
				sends.add(request);
			}
		}
		// Two sends are expected: the first carries both tokens, then a retry carries only
		// busyToken, which the peer accepts the second time.
		assertEquals(sends.toString(), 2, sends.size());
		assertTrue(sends.get(1), sends.get(1).contains("busyToken") && !sends.get(1).contains("retryLive"));
		assertTrue(analytics.events().toString().contains("\"deviceToken\":\"busyToken\""));
	}

	@Test
	public void webPushGoesToTheSubscriptionSignedWithTheApplicationsVapidKeys() throws Exception {
		push.expect(202, "POST", "apps/" + APP + "/messages", "{\"message\":{\"alert\":\"web\"},\"target\":{\"deviceIds\":[\"c1\"]}}");
		String request = waitFor(webPushRequests, "/webpush/c1");
		// The recorded entry is the path, the Authorization header and the Crypto-Key header.
		// Authorization must use the WebPush scheme, and Crypto-Key must name the application's
		// VAPID public key as p256ecdsa.
		assertTrue(request, request.contains(" WebPush ") && request.contains("p256ecdsa=" + vapidPublicKey));
	}

	@Test
	public void aWebDeviceWhoseSubscriptionCannotBeUsedIsDeletedBySending() throws Exception {
		// This subscription has an endpoint but no keys; the test expects the send attempt to
		// remove c2.
		push.expect(201, "POST", "apps/" + APP + "/devices",
				"{\"deviceId\":\"c2\",\"platform\":\"WEB_CHROME\",\"token\":\"{\\\"endpoint\\\":\\\"http://127.0.0.1/c2\\\"}\"}");
		push.expect(202, "POST", "apps/" + APP + "/messages", "{\"message\":{\"alert\":\"web\"},\"target\":{\"deviceIds\":[\"c2\"]}}");
		// Polled until c2 stops answering 200, then the 404 is asserted.
		for (int i = 0; i < 100 && push.call("GET", "apps/" + APP + "/devices/c2", null)[0].equals("200"); i++) {
			Thread.sleep(50);
		}
		push.expect(404, "GET", "apps/" + APP + "/devices/c2", null);
	}

	@Test
	public void aWebhookThatCannotBeReachedLeavesTheNextOneItsEvent() throws Exception {
		// The first hook's URL is one the test treats as unreachable and is added before the
		// reachable one. Registering g3 must still reach the second hook.
		push.expect(200, "POST", "apps/" + APP + "/webhooks", "{\"name\":\"down\",\"url\":\"http://127.0.0.1:9/hook\",\"eventTypes\":\"onDeviceRegister\"}");
		push.expect(200, "POST", "apps/" + APP + "/webhooks", "{\"name\":\"up\",\"url\":\"http://127.0.0.1:"
				+ peers.getAddress().getPort() + "/hook\",\"eventTypes\":\"onDeviceRegister\"}");
		push.expect(201, "POST", "apps/" + APP + "/devices", "{\"deviceId\":\"g3\",\"platform\":\"G\",\"token\":\"thirdToken\"}");
		assertTrue(waitFor(webhookEvents, "onDeviceRegister").contains("\"deviceId\":\"g3\""));
	}

	@Test
	public void smsGatewayGetsTheTextForThePhoneNumber() throws Exception {
		// With notificationType 2 and target s1, the gateway is expected to receive exactly the
		// phone number and the text as query parameters.
		push.expect(202, "POST", "apps/" + APP + "/messages",
				"{\"message\":{\"alert\":\"sms text\"},\"notificationType\":2,\"target\":{\"deviceIds\":[\"s1\"]}}");
		assertEquals("to=5550001&text=sms text", waitFor(smsRequests, "sms text"));
	}

	@Test
	public void storedMessagesAreReadDeletedAndSentInBulk() throws Exception {
		// The bulk call answers with an array holding one entry per posted message, each with its
		// messageId.
		String bulk = push.expect(202, "POST", "apps/" + APP + "/messages/bulk",
				"[{\"message\":{\"alert\":\"bulk one\"},\"target\":{\"deviceIds\":[\"g1\"]}},"
				+ "{\"message\":{\"alert\":\"bulk two\"},\"target\":{\"deviceIds\":[\"g1\"]}}]");
		JsonArray sent = JsonParser.parseString(bulk).getAsJsonArray();
		assertEquals(2, sent.size());
		waitFor(gcmRequests, "bulk one");
		waitFor(gcmRequests, "bulk two");
		String messageId = sent.get(1).getAsJsonObject().get("messageId").getAsString();
		String[] stored = push.call("GET", "apps/" + APP + "/messages/" + messageId, null);
		// The stored message may not be readable at once, so GET is retried up to 100 times until
		// it answers 200; the call result holds the status first and the body second.
		for (int i = 0; i < 100 && !stored[0].equals("200"); i++) {
			Thread.sleep(50);
			stored = push.call("GET", "apps/" + APP + "/messages/" + messageId, null);
		}
		assertTrue(stored[1], stored[0].equals("200") && stored[1].contains("bulk two"));
		// Delete answers 204, and a read afterwards answers 404.
		push.expect(204, "DELETE", "apps/" + APP + "/messages/" + messageId, null);
		push.expect(404, "GET", "apps/" + APP + "/messages/" + messageId, null);
	}
}
