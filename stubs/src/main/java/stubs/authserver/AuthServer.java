package stubs.authserver;

import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the back end's authorization server (its OAuth endpoints under {@code <url>/az/v1/}),
 * which is not part of this project. It keeps registered confidential clients and the access tokens it
 * issued in memory, on loopback:
 * <ul>
 * <li>{@code POST <url>/az/v1/token}: Basic client authentication, form {@code grant_type=client_credentials}
 * and {@code scope}; answers {@code access_token}, {@code token_type}, {@code expires_in}, {@code scope}.</li>
 * <li>{@code POST <url>/az/v1/introspection}: authorized by a Bearer token it issued or by Basic client
 * authentication, form {@code token}; answers {@code active:true} with {@code scope}, {@code exp},
 * {@code client_id} and the token's claims for an unexpired token it issued, else {@code {"active":false}}.</li>
 * <li>{@code POST <url>/az/v1/revocation}: Basic client authentication, form {@code token}.</li>
 * </ul>
 * Run: {@code java -cp stubs/target/classes stubs.authserver.AuthServer <port> <clientId:secret>...}
 */
public class AuthServer {

    public static final String CONTEXT = "/mfp/api";
    public static final long LIFETIME_SECONDS = 3600;

    /** An access token the server issued. */
    public static final class Token {
        public final String value;
        public final String clientId;
        public final String scope;
        public final long exp;
        final Map<String, Object> claims;

        Token(String value, String clientId, String scope, long exp, Map<String, Object> claims) {
            this.value = value;
            this.clientId = clientId;
            this.scope = scope;
            this.exp = exp;
            this.claims = claims;
        }
    }

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        AuthServer server = new AuthServer();
        for (int i = 1; i < args.length; i++) {
            String[] client = args[i].split(":", 2);
            server.addClient(client[0], client[1]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Authorization server at " + server.url());
    }

    public AuthServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT + "/az/v1/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The server URL the clients are given; they add {@code /az/v1/<endpoint>}. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    public void addClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    public boolean hasClient(String clientId) {
        return clientId != null && clients.containsKey(clientId);
    }

    public Token issue(String clientId, String scope, Map<String, Object> claims) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Token token = new Token(value, clientId, scope, Instant.now().getEpochSecond() + LIFETIME_SECONDS, claims);
        tokens.put(value, token);
        return token;
    }

    public void revoke(String token) {
        tokens.remove(token);
    }

    public Map<String, Object> introspect(String value) {
        Token token = value == null ? null : tokens.get(value);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (token == null || token.exp <= Instant.now().getEpochSecond()) {
            answer.put("active", false);
            return answer;
        }
        answer.put("active", true);
        answer.put("scope", token.scope);
        answer.put("exp", token.exp);
        answer.put("client_id", token.clientId);
        answer.putAll(token.claims);
        return answer;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring((CONTEXT + "/az/v1/").length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String client = basicClient(authorization);
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer.put("error", "invalid_request");
        } else if (!endpoint.equals("token") && !endpoint.equals("introspection") && !endpoint.equals("revocation")) {
            status = 404;
            answer.put("error", "not_found");
        } else if (client == null && !(endpoint.equals("introspection") && bearerActive(authorization))) {
            status = 401;
            answer.put("error", "invalid_client");
        } else if (endpoint.equals("token")) {
            if ("client_credentials".equals(form.get("grant_type"))) {
                Token token = issue(client, form.get("scope"), new HashMap<>());
                answer.put("access_token", token.value);
                answer.put("token_type", "Bearer");
                answer.put("expires_in", LIFETIME_SECONDS);
                answer.put("scope", token.scope);
            } else {
                status = 400;
                answer.put("error", "unsupported_grant_type");
            }
        } else if (endpoint.equals("introspection")) {
            answer = introspect(form.get("token"));
        } else {
            revoke(form.get("token"));
        }
        JSONObject json = new JSONObject();
        json.putAll(answer);
        byte[] body = json.serialize().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The client id of valid Basic credentials of a registered client, else null. */
    private String basicClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        return pair.length == 2 && pair[1].equals(clients.get(pair[0])) ? pair[0] : null;
    }

    private boolean bearerActive(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && Boolean.TRUE.equals(introspect(authorization.substring(7).trim()).get("active"));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
