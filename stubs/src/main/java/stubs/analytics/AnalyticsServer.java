package stubs.analytics;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stands in for the analytics server the push server reports its events to (the endpoint named by
 * mfp.push.analytics.endpoint), which is not part of this project. On loopback it takes
 * {@code POST <url>} with one JSON event per request (Basic authentication when a user is set) and
 * keeps the events in memory; {@code GET <url>} answers them as a JSON array.
 * Run: {@code java -cp stubs/target/classes:<gson jar> stubs.analytics.AnalyticsServer <port> [user:password]}
 */
public class AnalyticsServer {

    public static final String CONTEXT = "/analytics/events";

    private final List<String> events = new ArrayList<>();
    private final String authorization;
    private HttpServer http;

    public AnalyticsServer(String user, String password) {
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        String[] credentials = args.length > 1 ? args[1].split(":", 2) : new String[] {null, null};
        AnalyticsServer server = new AnalyticsServer(credentials[0], credentials[1]).start(Integer.parseInt(args[0]));
        System.out.println("Analytics server at " + server.url());
    }

    public AnalyticsServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT, this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    /** The events received so far, in order. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "";
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if ("GET".equals(exchange.getRequestMethod())) {
            synchronized (this) {
                answer = "[" + String.join(",", events) + "]";
            }
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try {
                JsonParser.parseString(body).getAsJsonObject();
                synchronized (this) {
                    events.add(body);
                }
            } catch (JsonSyntaxException | IllegalStateException e) {
                status = 400;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
