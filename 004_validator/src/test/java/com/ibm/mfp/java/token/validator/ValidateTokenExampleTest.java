/*
 * Each test starts a fresh AuthServer on a free port (start(0)) with the confidential client
 * "push"/"secret" and stops it afterwards. The tests cover introspection of an issued token and an
 * unknown token, the HTTP status kept when client credentials are refused, and reading an expiry
 * beyond int range.
 */
package com.ibm.mfp.java.token.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mfp.java.token.validator.utils.TokenValidationUtils;

import java.time.Instant;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.authserver.AuthServer;

public class ValidateTokenExampleTest {

    private AuthServer server;

    @Before
    public void start() throws Exception {
        server = new AuthServer().start(0);
        server.addClient("push", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void validatesActiveAndReportsInactiveAndUnknownTokens() throws Exception {
        String bearer = ValidateTokenExample.clientToken(server.url(), "push", "secret");
        String active = server.issue("app", "push.mobileclient", Map.of("sub", "user1")).value;

        // The server URL is given once with a trailing slash and once without it, so both forms go
        // through buildPath.
        TokenIntrospectionData data = ValidateTokenExample.validate(server.url() + "/", bearer, active);
        assertTrue(data.isActive());
        assertEquals("push.mobileclient", data.getScope());
        assertTrue(data.getExp() > Instant.now().getEpochSecond());
        assertEquals("user1", data.getData().get("sub"));
        assertEquals("app", data.getData().get("client_id"));
        // exp is read into getExp and is not kept in the additional data, while claims such as sub
        // and client_id stay there.
        assertFalse(data.getData().containsKey("exp"));

        data = ValidateTokenExample.validate(server.url(), bearer, "never-issued");
        assertFalse(data.isActive());
        assertEquals("inactive", ValidateTokenExample.describe(data));
    }

    @Test
    public void refusedRequestKeepsTheStatus() throws Exception {
        try {
            ValidateTokenExample.clientToken(server.url(), "push", "wrong");
            fail();
        } catch (TokenValidationException e) {
            // A wrong secret makes the token endpoint answer 401, and TokenValidationException
            // keeps that status instead of the -1 used for unreachable servers.
            assertEquals(401, e.getStatus());
        }
    }

    @Test
    public void expiryBeyondIntRangeIsRead() throws Exception {
        // 5000000000 is larger than Integer.MAX_VALUE (2147483647), so exp only survives if it is
        // read as a long. An answer holding nothing but active and exp leaves the additional data
        // empty.
        TokenIntrospectionData data = TokenValidationUtils.toTokenIntrospectionData("{\"active\":true,\"exp\":5000000000}");
        assertEquals(5000000000L, data.getExp());
        assertTrue(data.getData().isEmpty());
    }
}
