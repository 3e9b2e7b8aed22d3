package com.ibm.mfp.java.token.validator;

import com.ibm.mfp.java.token.validator.utils.TokenValidationUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Example: validates access tokens with the authorization server's introspection endpoint. The example
 * signs in as a confidential client (client credentials grant) and sends its own token as the bearer of
 * each introspection request.
 * Usage: ValidateTokenExample <server url> <client id> <client secret> <token>...
 */
public class ValidateTokenExample {

    public static void main(String[] args) throws Exception {
        String bearer = clientToken(args[0], args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            System.out.println(args[i] + ": " + describe(validate(args[0], bearer, args[i])));
        }
    }

    static String clientToken(String server, String clientId, String secret) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        String body = TokenValidationUtils.makePostRequest(TokenValidationUtils.buildPath(server, "token"),
                Map.of("Authorization", basic),
                List.of(new BasicNameValuePair("grant_type", "client_credentials"),
                        new BasicNameValuePair("scope", "authorization.introspect")));
        return (String) TokenValidationUtils.toMap(body).get("access_token");
    }

    static TokenIntrospectionData validate(String server, String bearer, String token) throws Exception {
        String body = TokenValidationUtils.makePostRequest(TokenValidationUtils.buildPath(server, "introspection"),
                Map.of("Authorization", TokenValidationUtils.toggleAccessTokenAndAuthHeader(bearer, false)),
                List.of(new BasicNameValuePair("token", token)));
        return TokenValidationUtils.toTokenIntrospectionData(body);
    }

    static String describe(TokenIntrospectionData data) {
        return data.isActive()
                ? "active, scope " + data.getScope() + ", expires " + Instant.ofEpochSecond(data.getExp())
                : "inactive";
    }
}
