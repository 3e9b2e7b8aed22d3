/*
 * Drives the push REST API through a fixture with no extra settings, one server for the whole
 * class. Each test uses its own application name, so the tests share the in-memory database
 * without clashing whatever order they run in. The local expect checks the status and that the
 * body contains a given text. An empty text matches any body, which is how 204 answers and the
 * health check are checked.
 */
package com.ibm.mfp.push.server.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mfp.push.server.notification.PushServerFixture;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The push server's REST API over HTTP: the web application of src/main/webapp in Jetty on a free
 * loopback port, with its store on an in-memory Derby database.
 */
public class PushRestTest {
	private static PushServerFixture push;

	@BeforeClass
	public static void start() throws Exception {
		// The database name pushRestTest keeps this class's data apart from other fixtures'
		// databases.
		push = new PushServerFixture("pushRestTest", Collections.<String, String>emptyMap());
	}

	@AfterClass
	public static void stop() throws Exception {
		push.stop();
	}

	/** Status and body of a request. */
	private static String[] call(String method, String path, String json) throws Exception {
		// Sends no headers.
		return push.call(method, path, json);
	}

	private static void expect(int status, String[] answer, String contains) {
		// The body is the failure message, so a wrong status shows the server's explanation.
		assertEquals(answer[1], String.valueOf(status), answer[0]);
		assertTrue(answer[1], answer[1].contains(contains));
	}

	/**
	 * Creates an app with stored GCM settings, the starting point for the device, tag and message
	 * tests; the answer echoes the sender id 123456.
	 */
	private static void createAppWithGcm(String app) throws Exception {
		expect(201, call("POST", "apps/", "{\"applicationId\":\"" + app + "\"}"), "\"href\"");
		expect(200, call("PUT", "apps/" + app + "/settings/gcmConf",
				"{\"apiKey\":\"AIzaSyA1234567890abcdefghijklmnopqrstu\",\"senderId\":\"123456\"}"), "123456");
	}

	@Test
	public void applications() throws Exception {
		// Walks the life cycle: create, duplicate refused with 409, list, read, disable, delete,
		// then 404 on read and 400 for an empty id.
		expect(201, call("POST", "apps/", "{\"applicationId\":\"shop\"}"), "\"applicationId\":\"shop\"");
		expect(409, call("POST", "apps/", "{\"applicationId\":\"shop\"}"), "shop");
		expect(200, call("GET", "apps/", null), "apps/shop");
		expect(200, call("GET", "apps/shop", null), "apps/shop/settings");
		expect(200, call("PUT", "apps/shop", "{\"enabled\":false}"), "\"enabled\":false");
		expect(204, call("DELETE", "apps/shop", null), "");
		expect(404, call("GET", "apps/shop", null), "shop");
		expect(400, call("POST", "apps/", "{\"applicationId\":\"\"}"), "applicationId");
	}

	@Test
	public void platformSettings() throws Exception {
		expect(201, call("POST", "apps/", "{\"applicationId\":\"settingsApp\"}"), "settingsApp");
		// A five-character apiKey and a webSiteUrl that is not a URL are refused with 400 naming
		// the field, before a valid configuration is stored.
		expect(400, call("PUT", "apps/settingsApp/settings/gcmConf", "{\"apiKey\":\"short\",\"senderId\":\"1\"}"), "apiKey");
		expect(400, call("PUT", "apps/settingsApp/settings/chromeWebConf",
				"{\"apiKey\":\"AIzaSyA1234567890abcdefghijklmnopqrstu\",\"webSiteUrl\":\"no url\"}"), "webSiteUrl");
		expect(200, call("PUT", "apps/settingsApp/settings/gcmConf",
				"{\"apiKey\":\"AIzaSyA1234567890abcdefghijklmnopqrstu\",\"senderId\":\"123456\"}"), "123456");
		expect(200, call("GET", "apps/settingsApp/settings/gcmConf", null), "\"senderId\":\"123456\"");
		expect(200, call("GET", "apps/settingsApp/settings", null), "settings/gcmConf");
		expect(204, call("DELETE", "apps/settingsApp/settings/gcmConf", null), "");
		expect(404, call("GET", "apps/settingsApp/settings/gcmConf", null), "gcmConf");
	}

	@Test
	public void devices() throws Exception {
		createAppWithGcm("deviceApp");
		expect(201, call("POST", "apps/deviceApp/devices",
				"{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\",\"userId\":\"alice\"}"), "devices/d1");
		// filter takes the form field==value; filter=platform without a value is refused with 400
		// further down.
		expect(200, call("GET", "apps/deviceApp/devices?filter=platform==G", null), "\"deviceId\":\"d1\"");
		// The parameters combine: userId alice, offset 0, size 5 and the platform filter select d1
		// alone, so totalCount is 1.
		expect(200, call("GET", "apps/deviceApp/devices?userId=alice&offset=0&size=5&filter=platform==G", null), "\"totalCount\":1");
		// The PUT replaces token and user, and the answer shows userId bob.
		expect(200, call("PUT", "apps/deviceApp/devices/d1",
				"{\"deviceId\":\"d1\",\"token\":\"t2\",\"platform\":\"G\",\"userId\":\"bob\"}"), "\"userId\":\"bob\"");
		expect(400, call("GET", "apps/deviceApp/devices?filter=platform", null), "filter");
		expect(204, call("DELETE", "apps/deviceApp/devices/d1", null), "");
		expect(404, call("GET", "apps/deviceApp/devices/d1", null), "d1");
	}

	@Test
	public void deviceUpdateWithoutDeviceIdOrTokenKeepsTheToken() throws Exception {
		createAppWithGcm("updateApp");
		expect(201, call("POST", "apps/updateApp/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\"}"), "d1");
		// A PUT body without deviceId and token changes only the user and keeps t1, as the
		// following GET checks.
		expect(200, call("PUT", "apps/updateApp/devices/d1", "{\"userId\":\"carol\"}"), "\"userId\":\"carol\"");
		expect(200, call("GET", "apps/updateApp/devices/d1", null), "\"token\":\"t1\"");
	}

	@Test
	public void tagsAndSubscriptions() throws Exception {
		createAppWithGcm("tagApp");
		expect(201, call("POST", "apps/tagApp/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\"}"), "d1");
		expect(201, call("POST", "apps/tagApp/tags", "{\"name\":\"news\"}"), "tags/news");
		expect(201, call("POST", "apps/tagApp/subscriptions", "{\"deviceId\":\"d1\",\"tagName\":\"news\"}"), "\"tagName\":\"news\"");
		expect(200, call("GET", "apps/tagApp/subscriptions?tagName=news", null), "\"deviceId\":\"d1\"");
		// a page of one device's subscriptions (its tag and Push.ALL) counts that device's only
		expect(201, call("POST", "apps/tagApp/devices", "{\"deviceId\":\"d2\",\"token\":\"t2\",\"platform\":\"G\"}"), "d2");
		expect(201, call("POST", "apps/tagApp/subscriptions", "{\"deviceId\":\"d2\",\"tagName\":\"news\"}"), "d2");
		// d2 is subscribed to news as well, so a totalCount of 2 shows its rows are left out of
		// d1's page.
		expect(200, call("GET", "apps/tagApp/subscriptions?deviceId=d1&offset=0&size=5", null), "\"totalCount\":2");
	}

	@Test
	public void subscriptionWithoutATagIsABadRequest() throws Exception {
		createAppWithGcm("noTagApp");
		expect(201, call("POST", "apps/noTagApp/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\"}"), "d1");
		// A subscription body that lacks tagName is refused with 400, and the message names the
		// field.
		expect(400, call("POST", "apps/noTagApp/subscriptions", "{\"deviceId\":\"d1\"}"), "tagName");
	}

	@Test
	public void messageWithTagNamesNotAnArrayIsRejected() throws Exception {
		createAppWithGcm("tagNamesApp");
		// tagNames given as a string instead of an array is refused with 400.
		expect(400, call("POST", "apps/tagNamesApp/messages",
				"{\"message\":{\"alert\":\"hi\"},\"target\":{\"tagNames\":\"news\"}}"), "tagNames");
	}

	@Test
	public void gcmBridgeGivenAsABooleanIsAccepted() throws Exception {
		createAppWithGcm("bridgeApp");
		expect(201, call("POST", "apps/bridgeApp/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\"}"), "d1");
		// bridge given as a JSON boolean is accepted; 202 and a body with messageId show the
		// message was taken.
		expect(202, call("POST", "apps/bridgeApp/messages",
				"{\"message\":{\"alert\":\"hi\"},\"settings\":{\"gcm\":{\"bridge\":true}}}"), "messageId");
	}

	@Test
	public void webhooks() throws Exception {
		// This app gets no platform settings, and registering a webhook succeeds without them.
		expect(201, call("POST", "apps/", "{\"applicationId\":\"hookApp\"}"), "hookApp");
		// Webhook creation answers 200, not 201, and here eventTypes is a single string.
		expect(200, call("POST", "apps/hookApp/webhooks",
				"{\"name\":\"h1\",\"url\":\"http://127.0.0.1:9/hook\",\"eventTypes\":\"onDeviceRegister\"}"), "\"name\":\"h1\"");
		expect(200, call("GET", "apps/hookApp/webhooks", null), "\"name\":\"h1\"");
	}

	@Test
	public void health() throws Exception {
		// Only the status is checked, since the empty text matches any body.
		expect(200, call("GET", "health/status", null), "");
	}

	@Test
	public void swaggerListsTheOperations() throws Exception {
		// The swagger document must list a get operation under the devices path, in compact JSON
		// with no spaces.
		expect(200, call("GET", "swagger.json", null), "\"/apps/{applicationId}/devices\":{\"get\"");
	}
}
