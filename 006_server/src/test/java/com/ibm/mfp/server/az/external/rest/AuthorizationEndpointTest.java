/*
 * Tests the AuthorizationEndpoint contract through ExampleAuthorizationEndpoint, in a standalone
 * MockMvc rebuilt for each test with a new AuthServer on a free port. The first test follows a
 * granted request to its redirect. It checks through the server's introspection that the token in
 * the fragment is active with the requested scope and client. The second test checks three
 * refusals: an unknown client, a request that accepts only HTML, and a POST.
 */
package com.ibm.mfp.server.az.external.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import stubs.authserver.AuthServer;

public class AuthorizationEndpointTest {

	private AuthServer server;
	private MockMvc mvc;

	@Before
	public void start() throws Exception {
		server = new AuthServer().start(0);
		server.addClient("app", "secret");
		mvc = MockMvcBuilders.standaloneSetup(new ExampleAuthorizationEndpoint(server)).build();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void authorizeIssuesATokenTheServerIntrospectsAsActive() throws Exception {
		String location = mvc.perform(get(AuthorizationEndpoint.AUTHORIZATION_PATH).param("response_type", "token")
				.param("client_id", "app").param("redirect_uri", "https://app.test/cb").param("scope", "push")
				.param("state", "s 1")).andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();

		assertTrue(location, location.startsWith("https://app.test/cb#access_token="));
		// The state "s 1" comes back URL-encoded as s%201.
		assertTrue(location, location.endsWith("&state=s%201"));
		// The token lies between the first =, the one after access_token, and the first &, which
		// starts token_type.
		String token = location.substring(location.indexOf('=') + 1, location.indexOf('&'));
		Map<String, Object> answer = server.introspect(token);
		assertEquals(true, answer.get("active"));
		assertEquals("push", answer.get("scope"));
		assertEquals("app", answer.get("client_id"));
	}

	@Test
	public void contractRefusals() throws Exception {
		// Client other is not registered, so the answer is 400 with only the error member, as no
		// state was sent.
		mvc.perform(get("/authorization").param("response_type", "token").param("client_id", "other")
				.param("redirect_uri", "https://app.test/cb")).andExpect(status().isBadRequest())
				.andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
				.andExpect(content().string("{\"error\":\"unauthorized_client\"}"));
		// A request accepting only text/html is answered with 406.
		mvc.perform(get("/authorization").accept(MediaType.TEXT_HTML)).andExpect(status().isNotAcceptable());
		// POST on this path is answered with 405.
		mvc.perform(post("/authorization")).andExpect(status().isMethodNotAllowed());
	}
}
