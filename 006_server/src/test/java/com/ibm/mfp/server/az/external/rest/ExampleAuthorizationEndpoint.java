package com.ibm.mfp.server.az.external.rest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

import stubs.authserver.AuthServer;

/**
 * Example implementation of the AuthorizationEndpoint contract on the stand-in authorization server:
 * the implicit grant (response_type=token) issues an access token to a registered client and redirects
 * to redirect_uri with the token in the fragment; a request it refuses is answered with a JSON error.
 */
@RestController
public class ExampleAuthorizationEndpoint implements AuthorizationEndpoint {

	private final AuthServer server;

	public ExampleAuthorizationEndpoint(AuthServer server) {
		this.server = server;
	}

	@Override
	public ResponseEntity authorize(String response_type, String client_id, String redirect_uri, String scope, String state) {
		if (!server.hasClient(client_id)) {
			return error("unauthorized_client", state);
		}
		if (redirect_uri == null) {
			return error("invalid_request", state);
		}
		if (!"token".equals(response_type)) {
			return error("unsupported_response_type", state);
		}
		AuthServer.Token token = server.issue(client_id, scope, new LinkedHashMap<>());
		String fragment = "access_token=" + token.value + "&token_type=Bearer&expires_in=" + AuthServer.LIFETIME_SECONDS
				+ (state == null ? "" : "&state=" + UriUtils.encode(state, StandardCharsets.UTF_8));
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(redirect_uri + "#" + fragment)).build();
	}

	private static ResponseEntity<Map<String, String>> error(String error, String state) {
		Map<String, String> body = new LinkedHashMap<>();
		body.put("error", error);
		if (state != null) {
			body.put("state", state);
		}
		return ResponseEntity.badRequest().body(body);
	}
}
