/*
 * Declares the GET /authorization route that returns JSON; an implementation takes the request's
 * response type, client ID, redirect URI, scope and state and returns an HTTP response entity.
 */
package com.ibm.mfp.server.az.external.rest;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public interface AuthorizationEndpoint {
	public static final String AUTHORIZATION_PATH = "/authorization";

	@RequestMapping(value = AUTHORIZATION_PATH, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity authorize(String response_type,
									String client_id,
									String redirect_uri,
									String scope,
									String state);

}
