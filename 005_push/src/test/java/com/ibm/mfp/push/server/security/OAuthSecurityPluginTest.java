/*
 * Runs the push server with the OAuth security plug-in, which checks each REST call by
 * introspecting its bearer token at a local AuthServer. start brings up the authorization server
 * first, because its URL and the client id and secret registered there become the push server's
 * settings. bearer issues tokens for client backend with the given scopes and claims. The tests
 * expect 401 for missing, unknown and revoked tokens and 403 for missing scopes. They also check
 * that a token carrying a device_id claim is limited to that device.
 */
package com.ibm.mfp.push.server.security;

import static org.junit.Assert.assertTrue;

import com.ibm.mfp.push.server.notification.PushServerFixture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.authserver.AuthServer;

/**
 * The push server with mfp.push.services.ext.security set to the OAuth plug-in, checking bearer
 * tokens with the authorization server stand-in's introspection endpoint.
 */
public class OAuthSecurityPluginTest {
	private static AuthServer authServer;
	private static PushServerFixture push;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port, which url() then reports.
		authServer = new AuthServer().start(0);
		// The push server authenticates to the introspection endpoint as this client, matching the
		// id and secret in the settings below.
		authServer.addClient("push", "pushSecret");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("mfp.push.services.ext.security", "com.ibm.mfp.push.server.security.plugin.OAuthSecurityPlugin");
		settings.put("mfp.push.authorization.server.url", authServer.url());
		settings.put("mfp.push.authorization.client.id", "push");
		settings.put("mfp.push.authorization.client.secret", "pushSecret");
		push = new PushServerFixture("pushOAuthTest", settings);
	}

	@AfterClass
	public static void stop() throws Exception {
		push.stop();
		authServer.stop();
	}

	private static String bearer(String scope, Map<String, Object> claims) {
		// The header carries the token's value after Bearer and a space.
		return "Bearer " + authServer.issue("backend", scope, claims).value;
	}

	@Test
	public void requestsNeedAnActiveTokenTheStandInIssued() throws Exception {
		push.expect(401, "GET", "apps/", null);
		push.expect(401, "GET", "apps/", null, "Authorization", "Bearer unknownToken");
		// apps.write lets it create the app and apps.read read it; it lacks tags.read, hence the
		// 403 below.
		String token = bearer("apps.write push.application.securedApp apps.read", Collections.<String, Object>emptyMap());
		push.expect(201, "POST", "apps/", "{\"applicationId\":\"securedApp\"}", "Authorization", token);
		push.expect(200, "GET", "apps/securedApp", null, "Authorization", token);
		// the scopes of the operation: push.application.<applicationId> and <area>.read or .write
		push.expect(403, "GET", "apps/securedApp/tags", null, "Authorization", token);
		push.expect(200, "GET", "apps/securedApp/tags", null, "Authorization",
				bearer("push.application.securedApp tags.read", Collections.<String, Object>emptyMap()));
		// After revocation the next introspection reports the token inactive, so a token that
		// worked before is refused with 401.
		authServer.revoke(token.substring("Bearer ".length()));
		push.expect(401, "GET", "apps/securedApp", null, "Authorization", token);
	}

	@Test
	public void aDeviceTokenActsForItsDeviceOnly() throws Exception {
		String backend = bearer("apps.write push.application.deviceApp gcmConf.write devices.read", Collections.<String, Object>emptyMap());
		push.expect(201, "POST", "apps/", "{\"applicationId\":\"deviceApp\"}", "Authorization", backend);
		push.expect(200, "PUT", "apps/deviceApp/settings/gcmConf", "{\"apiKey\":\"AIzaSyA1234567890abcdef\",\"senderId\":\"1\"}",
				"Authorization", backend);
		Map<String, Object> claims = new HashMap<String, Object>();
		claims.put("device_id", "d1");
		claims.put("sub", "alice");
		// The device_id and sub claims tie this token to device d1 and user alice.
		String device = bearer("push.application.deviceApp devices.write devices.read", claims);
		push.expect(201, "POST", "apps/deviceApp/devices", "{\"deviceId\":\"d1\",\"platform\":\"G\",\"token\":\"t1\"}",
				"Authorization", device);
		// With the same token, registering a different device id is forbidden.
		push.expect(403, "POST", "apps/deviceApp/devices", "{\"deviceId\":\"d2\",\"platform\":\"G\",\"token\":\"t2\"}",
				"Authorization", device);
		// the device's user comes from the token
		String registered = push.expect(200, "GET", "apps/deviceApp/devices/d1", null, "Authorization", backend);
		assertTrue(registered, registered.contains("\"userId\":\"alice\""));
		// Listing all the app's devices is forbidden to a device token, even with devices.read.
		push.expect(403, "GET", "apps/deviceApp/devices", null, "Authorization", device);
	}
}
