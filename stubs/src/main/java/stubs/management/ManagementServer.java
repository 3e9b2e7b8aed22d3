/*
 * Stand-in for the management REST server (the administration services, context root /mfpadmin)
 * that mfpadm, the Ant task <mfpadm> and the adapter Maven plugin talk to. It answers
 * userAndConfigInfo and management-apis/2.0/... over HTTP on the loopback address, with HTTP Basic
 * authentication for one user, and keeps runtimes, adapters, apps, versions, configurations,
 * devices, keystores, licence configurations and the change lock in memory.
 *
 * Start: java stubs.management.ManagementServer PORT USER PASSWORD [--runtime NAME]...
 *            [--device RUNTIME:ID:FRIENDLY-NAME:USER-ID[:APP,APP...]]...
 * Without --runtime it serves one runtime named "mfp". Devices cannot be registered through the
 * management API, so --device enrolls them.
 */
package stubs.management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.management.State.Adapter;
import stubs.management.State.App;
import stubs.management.State.AppVersion;
import stubs.management.State.Device;
import stubs.management.State.FarmMember;
import stubs.management.State.Keystore;
import stubs.management.State.RuntimeState;

public class ManagementServer {
    static final String CONTEXT = "/mfpadmin";
    static final String PRODUCT_VERSION = "8.0.0.0";
    static final String SERVER_ID = "server1";
    /** How long a lock request without a timeout waits for a lock taken under another id. */
    static final long DEFAULT_LOCK_WAIT_MS = 2000;
    private static final Set<String> DEVICE_STATUSES = new HashSet<>(Arrays.asList("ACTIVE", "LOST", "STOLEN", "EXPIRED", "DISABLED"));
    private static final Set<String> APP_STATUSES = new HashSet<>(Arrays.asList("ENABLED", "DISABLED"));

    private final String user;
    private final String password;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, RuntimeState> runtimes = new TreeMap<>();

    /** The change lock: the id it was taken under and not yet released (at most one). */
    private final Set<String> lockIds = new HashSet<>();

    public ManagementServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext(CONTEXT, this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("Usage: ManagementServer PORT USER PASSWORD [--runtime NAME]... [--device RUNTIME:ID:FRIENDLY-NAME:USER-ID[:APP,...]]...");
            System.exit(2);
        }
        ManagementServer s = new ManagementServer(Integer.parseInt(args[0]), args[1], args[2]);
        List<String> devices = new ArrayList<>();
        for (int i = 3; i < args.length; i += 2) {
            if (args[i].equals("--runtime"))
                s.addRuntime(args[i + 1]);
            else if (args[i].equals("--device"))
                devices.add(args[i + 1]);
            else
                throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        if (s.runtimes.isEmpty())
            s.addRuntime("mfp");
        for (String d : devices) {
            String[] p = d.split(":", 5);
            s.addDevice(p[0], p[1], p[2], p[3], p.length > 4 ? p[4].split(",") : new String[0]);
        }
        s.start();
        System.out.println("Management server stand-in listening on http://127.0.0.1:" + s.getPort() + CONTEXT);
    }

    public synchronized void addRuntime(String name) {
        RuntimeState rt = new RuntimeState(name);
        rt.farm.put(SERVER_ID, new FarmMember(SERVER_ID, "127.0.0.1", getPort(), user));
        runtimes.put(name, rt);
    }

    public synchronized void addDevice(String runtime, String id, String friendlyName, String userId, String... apps) {
        Device d = new Device(id, friendlyName, userId);
        for (String app : apps)
            d.apps.put(app, "ENABLED");
        runtimes.get(runtime).devices.put(id, d);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A reply other than 200: its status and message. */
    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request, with the reply helpers. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, List<String>> query;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath().substring(CONTEXT.length());
            for (String s : raw.split("/"))
                if (!s.isEmpty())
                    path.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        String contentType() {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            return ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        }

        boolean wantsXml() {
            String accept = ex.getRequestHeaders().getFirst("Accept");
            return accept != null && accept.contains("xml");
        }

        void send(int status, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }

        void xml(Xml x) throws IOException {
            send(200, "text/xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
        }

        void ok(String root) throws IOException {
            xml(new Xml(root).attr("ok", "true"));
        }

        void json(JsonElement j) throws IOException {
            GsonBuilder b = new GsonBuilder();
            if ("true".equals(param("prettyJSON")))
                b.setPrettyPrinting();
            send(200, "application/json; charset=UTF-8", b.create().toJson(j).getBytes(StandardCharsets.UTF_8));
        }

        /** A JSON configuration, as JSON or, when XML is asked for, as XML under root. */
        void jsonOrXml(String root, JsonObject j) throws IOException {
            if (wantsXml())
                xml(Xml.fromJson(root, j));
            else
                json(j);
        }

        void error(int status, String message) throws IOException {
            String accept = ex.getRequestHeaders().getFirst("Accept");
            if (accept != null && accept.contains("json") && !accept.contains("xml")) {
                JsonObject j = new JsonObject();
                j.addProperty("message", message);
                send(status, "application/json; charset=UTF-8", j.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(status, "text/xml; charset=UTF-8", new Xml("error").attr("message", message).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String who = authenticatedUser(ex);
            try {
                if (who == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mfpadmin\"");
                    throw new HttpError(401, "Wrong user name or password");
                }
                List<String> p = r.path;
                if (p.size() == 1 && p.get(0).equals("userAndConfigInfo")) {
                    r.xml(new Xml("userAndConfigInfo").attr("userName", who).attr("productVersion", PRODUCT_VERSION)
                            .attr("mfpAdminVersion", PRODUCT_VERSION + "-standin"));
                } else if (p.size() >= 3 && p.get(0).equals("management-apis") && p.get(1).equals("2.0")) {
                    if (p.get(2).equals("lock") && p.size() == 4)
                        lock(r, p.get(3));
                    else
                        synchronized (this) {
                            api(r, p.subList(2, p.size()));
                        }
                } else {
                    throw new HttpError(404, "No such resource: " + ex.getRequestURI().getPath());
                }
            } catch (HttpError e) {
                r.error(e.status, e.getMessage());
            } catch (RuntimeException e) {
                r.error(500, e.toString());
            }
        } finally {
            ex.close();
        }
    }

    private String authenticatedUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return pair.equals(user + ":" + password) ? user : null;
    }

    /**
     * POST lock/ID takes the change lock, waiting up to the "timeout" (milliseconds) of the body
     * while it is held under another id; taking it again under its own id succeeds. DELETE lock/ID releases
     * that id, DELETE lock/ALWAYS releases the lock whoever holds it.
     */
    private void lock(Req r, String id) throws IOException, HttpError {
        String status;
        if (r.method.equals("POST")) {
            long wait = DEFAULT_LOCK_WAIT_MS;
            JsonObject body = parseJson(r.body);
            if (body.has("timeout"))
                wait = body.get("timeout").getAsLong();
            status = takeLock(id, wait);
            r.xml(new Xml("obtain-general-purpose-lock").attr("status", status));
        } else if (r.method.equals("DELETE")) {
            synchronized (this) {
                if (id.equals("ALWAYS"))
                    lockIds.clear();
                else
                    lockIds.remove(id);
                notifyAll();
            }
            r.xml(new Xml("release-general-purpose-lock").attr("status", "ok"));
        } else {
            throw new HttpError(405, "Method " + r.method + " not allowed");
        }
    }

    private synchronized String takeLock(String id, long wait) {
        long deadline = System.currentTimeMillis() + Math.max(0, wait);
        try {
            while (!lockIds.isEmpty() && !lockIds.contains(id)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return "timeout";
                wait(left);
            }
        } catch (InterruptedException e) {
            return "interrupted";
        }
        lockIds.add(id);
        return "ok";
    }

    private static JsonObject parseJson(byte[] body) throws HttpError {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty())
            return new JsonObject();
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The request body is not a JSON object: " + e.getMessage());
        }
    }

    /** A configuration sent as JSON or as XML. */
    private static JsonObject parseConfig(Req r) throws HttpError {
        if (!r.contentType().contains("xml"))
            return parseJson(r.body);
        try {
            return Xml.toJson(r.body);
        } catch (Exception e) {
            throw new HttpError(400, "The request body is not valid XML: " + e.getMessage());
        }
    }

    /** GET answers a user configuration (JSON, or XML under root), PUT replaces it; returns the one kept. */
    private static JsonObject config(Req r, JsonObject config, String root, String result) throws IOException, HttpError {
        expect(r, "GET", "PUT");
        if (r.method.equals("GET")) {
            r.jsonOrXml(root, config);
            return config;
        }
        JsonObject replaced = parseConfig(r);
        r.ok(result);
        return replaced;
    }

    private RuntimeState runtime(String name) throws HttpError {
        RuntimeState rt = runtimes.get(name);
        if (rt == null)
            throw new HttpError(404, "Runtime '" + name + "' does not exist");
        return rt;
    }

    private static <T> T found(T item, String what) throws HttpError {
        if (item == null)
            throw new HttpError(404, what + " does not exist");
        return item;
    }

    private static void expect(Req r, String... methods) throws HttpError {
        if (!Arrays.asList(methods).contains(r.method))
            throw new HttpError(405, "Method " + r.method + " not allowed");
    }

    /** Everything under management-apis/2.0/ but the lock. */
    private void api(Req r, List<String> p) throws IOException, HttpError {
        String top = p.get(0);
        if (p.size() == 1 && top.equals("config")) {
            expect(r, "GET");
            // The global configuration here is fixed: every request gets a standalone topology
            // with audit and push shown as disabled, and nothing in the stub changes it. A real
            // management service instead reports how it is actually configured.
            r.xml(new Xml("globalConfig").attr("topology", "standalone").attr("iosEdition", "false")
                    .attr("auditEnabled", "false").attr("pushEnabled", "false"));
        } else if (p.size() == 1 && top.equals("diagnostic")) {
            expect(r, "GET");
            Xml d = new Xml("diagnostics");
            d.child("adminDB").attr("status", "ok");
            d.child("configService").attr("status", "ok");
            r.xml(d);
        } else if (p.size() == 1 && top.equals("runtimes")) {
            expect(r, "GET");
            Xml root = new Xml("projectconfiguration");
            Xml projects = root.child("projects");
            for (RuntimeState rt : runtimes.values())
                projects.add(runtimeXml("project", rt));
            r.xml(root);
        } else if (p.size() >= 2 && top.equals("runtimes")) {
            runtimeApi(r, runtime(p.get(1)), p.subList(2, p.size()));
        } else {
            throw new HttpError(404, "No such resource: " + String.join("/", p));
        }
    }

    private static Xml runtimeXml(String element, RuntimeState rt) {
        // Each runtime is always reported as running and synchronized, whatever has been deployed
        // or removed. A real server reports the runtime's actual state.
        return new Xml(element).attr("name", rt.name).attr("numberOfAdapters", rt.adapters.size())
                .attr("numberOfApplications", rt.apps.size())
                .attr("running", "true").attr("synchronizationStatus", "synchronized");
    }

    private void runtimeApi(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "GET", "DELETE");
            if (r.method.equals("GET")) {
                r.xml(runtimeXml("runtime", rt));
                return;
            }
            String mode = r.param("mode");
            if (!"empty".equals(mode) && !"always".equals(mode))
                throw new HttpError(400, "mode must be empty or always: " + mode);
            if (mode.equals("empty") && (!rt.adapters.isEmpty() || !rt.apps.isEmpty()))
                throw new HttpError(409, "Runtime '" + rt.name + "' is not empty: it has " + rt.adapters.size() + " adapters and " + rt.apps.size() + " apps");
            runtimes.remove(rt.name);
            r.ok("delete-runtime-result");
            return;
        }
        String what = p.get(0);
        List<String> rest = p.subList(1, p.size());
        switch (what) {
        case "config":
            if (!rest.isEmpty())
                break;
            rt.config = config(r, rt.config, "runtimeConfiguration", "set-runtimeconfig-result");
            return;
        case "confidentialclients":
            if (!rest.isEmpty())
                break;
            expect(r, "GET", "PUT");
            if (r.method.equals("GET")) {
                JsonObject cc = rt.confidentialClients.deepCopy();
                if (!cc.has("clients"))
                    cc.add("clients", new com.google.gson.JsonArray());
                r.jsonOrXml("confidentialClients", cc);
            } else {
                rt.confidentialClients = parseConfig(r);
                r.ok("set-confidential-clients-result");
            }
            return;
        case "farm":
            farm(r, rt, rest);
            return;
        case "adapters":
            adapters(r, rt, rest);
            return;
        case "export":
            expect(r, "GET");
            export(r, rt);
            return;
        case "applications":
            applications(r, rt, rest);
            return;
        case "license":
            license(r, rt, rest);
            return;
        case "devices":
            devices(r, rt, rest);
            return;
        case "keystore":
            if (!rest.isEmpty())
                break;
            keystore(r, rt);
            return;
        default:
        }
        throw new HttpError(404, "No such resource: " + String.join("/", p));
    }

    private void farm(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "GET");
            Xml root = new Xml("farmMembers");
            Xml nodes = root.child("nodes");
            for (FarmMember m : rt.farm.values()) {
                // The heartbeatTime is the time of this request, and every member is always shown
                // as connected. A real farm instead reports each member's last heartbeat and
                // whether it is actually reachable.
                Xml node = nodes.child("node").attr("appServerType", "standalone").attr("host", m.host)
                        .attr("port", m.port).attr("adminUser", m.adminUser)
                        .attr("heartbeatTime", Instant.now().toString()).attr("status", "connected");
                node.child("pk").attr("projectName", rt.name).attr("serverId", m.serverId);
            }
            r.xml(root);
            return;
        }
        expect(r, "DELETE");
        FarmMember m = found(rt.farm.get(p.get(0)), "Farm member '" + p.get(0) + "'");
        if (!"true".equals(r.param("force")))
            throw new HttpError(409, "Farm member '" + m.serverId + "' is connected; remove it with force");
        rt.farm.remove(m.serverId);
        r.ok("remove-farm-member-result");
    }

    private void adapters(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "GET", "POST");
            if (r.method.equals("GET")) {
                Xml root = new Xml("adapters").attr("totalListSize", rt.adapters.size());
                Xml items = root.child("items");
                for (Adapter a : rt.adapters.values())
                    items.child("item").attr("name", a.name).attr("deployTime", a.deployTime);
                r.xml(root);
                return;
            }
            byte[] archive = uploadedFile(r, "FILE");
            String name = adapterName(archive);
            Adapter old = rt.adapters.get(name);
            Adapter a = new Adapter(name, archive);
            if (old != null)
                a.config = old.config;
            rt.adapters.put(name, a);
            r.ok("deploy-adapter-result");
            return;
        }
        Adapter a = found(rt.adapters.get(p.get(0)), "Adapter '" + p.get(0) + "'");
        if (p.size() == 1) {
            expect(r, "GET", "DELETE");
            if (r.method.equals("GET")) {
                r.xml(new Xml("adapter").attr("name", a.name).attr("deployTime", a.deployTime));
            } else {
                rt.adapters.remove(a.name);
                r.ok("delete-adapter-result");
            }
        } else if (p.size() == 2 && p.get(1).equals("config")) {
            a.config = config(r, a.config, "adapterConfiguration", "set-adapterconfig-result");
        } else {
            throw new HttpError(404, "No such resource: adapters/" + String.join("/", p));
        }
    }

    /** The adapter name: the name attribute of the adapter descriptor at the archive's top level. */
    static String adapterName(byte[] archive) throws HttpError {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.isDirectory() || e.getName().contains("/") || !e.getName().endsWith(".xml"))
                    continue;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
                if ("adapter".equals(root.getLocalName()) && !root.getAttribute("name").isEmpty())
                    return root.getAttribute("name");
            }
        } catch (Exception e) {
            throw new HttpError(400, "The adapter archive cannot be read: " + e.getMessage());
        }
        throw new HttpError(400, "The adapter archive holds no adapter descriptor");
    }

    /** The uploaded file: the multipart part of the given name, or else the whole body. */
    static byte[] uploadedFile(Req r, String part) throws HttpError {
        Map<String, byte[]> parts = multipart(r);
        if (parts == null)
            return r.body;
        return part(parts, part);
    }

    private static byte[] part(Map<String, byte[]> parts, String name) throws HttpError {
        if (!parts.containsKey(name))
            throw new HttpError(400, "The multipart body lacks a part '" + name + "'");
        return parts.get(name);
    }

    /** The parts of a multipart/form-data body by name, or null for another body. */
    static Map<String, byte[]> multipart(Req r) throws HttpError {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/"))
            return null;
        int b = ct.indexOf("boundary=");
        if (b < 0)
            throw new HttpError(400, "Multipart body without boundary");
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next)
                throw new HttpError(400, "Malformed multipart body");
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0)
                parts.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), Arrays.copyOfRange(body, headerEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** export?resourceInfos=NAME||TYPE...: a zip with one entry per resource. */
    private void export(Req r, RuntimeState rt) throws IOException, HttpError {
        List<String> infos = r.query.get("resourceInfos");
        if (infos == null)
            throw new HttpError(400, "resourceInfos is missing");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String info : infos) {
                int sep = info.lastIndexOf("||");
                if (sep < 0)
                    throw new HttpError(400, "Invalid resource info: " + info);
                String id = info.substring(0, sep);
                String type = info.substring(sep + 2);
                String entry;
                byte[] data;
                if (type.equals("ADAPTER_CONTENT")) {
                    data = found(rt.adapters.get(id), "Adapter '" + id + "'").archive;
                    entry = "adapter/adapterPackage/" + id + ".adapter";
                } else {
                    String[] k = id.split("\\$", 3);
                    if (k.length != 3)
                        throw new HttpError(400, "Invalid resource info: " + info);
                    AppVersion v = appVersion(rt, k[0], k[1], k[2]);
                    String base = k[0] + "_" + k[1] + "_" + k[2];
                    if (type.equals("APP_DESCRIPTOR")) {
                        data = v.descriptor.toString().getBytes(StandardCharsets.UTF_8);
                        entry = "application/descriptor/" + base + ".json";
                    } else if (type.equals("APP_WEB_CONTENT")) {
                        data = found(v.webResources, "Web resources of " + base);
                        entry = "application/webResources/" + base + ".zip";
                    } else if (type.equals("APP_AUTHENTICITY_DATA")) {
                        data = found(v.authenticityData, "Authenticity data of " + base);
                        entry = "application/authenticityData/" + base + ".data";
                    } else {
                        throw new HttpError(400, "Unknown resource type: " + type);
                    }
                }
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(data);
                zip.closeEntry();
            }
        }
        r.send(200, "application/octet-stream", bytes.toByteArray());
    }

    private static AppVersion appVersion(RuntimeState rt, String app, String env, String version) throws HttpError {
        App a = found(rt.apps.get(app), "App '" + app + "'");
        Map<String, AppVersion> versions = found(a.envs.get(env), "Environment '" + env + "' of app '" + app + "'");
        return found(versions.get(version), "Version '" + version + "' of app '" + app + "' for " + env);
    }

    private static Xml envsXml(App a) {
        Xml envs = new Xml("envs");
        for (Map.Entry<String, Map<String, AppVersion>> e : a.envs.entrySet()) {
            Xml versions = envs.child("env").attr("environment", e.getKey()).child("versions");
            for (AppVersion v : e.getValue().values())
                versions.child("version").attr("version", v.version).attr("displayName", v.displayName);
        }
        return envs;
    }

    private void applications(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "GET", "POST");
            if (r.method.equals("GET")) {
                Xml root = new Xml("applications").attr("totalListSize", rt.apps.size());
                Xml items = root.child("items");
                for (App a : rt.apps.values())
                    items.child("item").attr("name", a.name).attr("displayName", a.displayName).add(envsXml(a));
                r.xml(root);
            } else {
                deployApp(rt, parseJson(r.body));
                r.ok("deploy-application-result");
            }
            return;
        }
        App a = found(rt.apps.get(p.get(0)), "App '" + p.get(0) + "'");
        if (p.size() == 1) {
            expect(r, "GET");
            r.xml(new Xml("application").attr("name", a.name).attr("displayName", a.displayName).add(envsXml(a)));
            return;
        }
        if (p.size() < 3)
            throw new HttpError(404, "No such resource: applications/" + String.join("/", p));
        AppVersion v = appVersion(rt, a.name, p.get(1), p.get(2));
        String what = p.size() == 4 ? p.get(3) : p.size() == 3 ? "" : null;
        if (what == null)
            throw new HttpError(404, "No such resource: applications/" + String.join("/", p));
        switch (what) {
        case "":
            expect(r, "GET", "DELETE");
            if (r.method.equals("GET")) {
                r.xml(new Xml("appVersion").attr("name", a.name).attr("environment", v.environment).attr("version", v.version)
                        .attr("displayName", v.displayName).attr("deployTime", v.deployTime)
                        .attr("authenticityEnabled", v.authenticityEnabled).attr("authenticityValidationType", v.validationType)
                        .attr("authenticityData", v.authenticityData != null).attr("webResources", v.webResources != null));
            } else {
                Map<String, AppVersion> versions = a.envs.get(v.environment);
                versions.remove(v.version);
                if (versions.isEmpty())
                    a.envs.remove(v.environment);
                if (a.envs.isEmpty())
                    rt.apps.remove(a.name);
                r.ok("delete-appversion-result");
            }
            return;
        case "descriptor":
            expect(r, "GET");
            r.json(v.descriptor);
            return;
        case "config":
            v.config = config(r, v.config, "appConfiguration", "set-appconfig-result");
            return;
        case "web":
            expect(r, "POST");
            v.webResources = uploadedFile(r, "FILE");
            r.ok("set-appversion-webresources-result");
            return;
        case "authenticity":
            expect(r, "POST", "DELETE");
            if (r.method.equals("POST")) {
                v.authenticityData = uploadedFile(r, "FILE");
                r.ok("set-appversion-authenticitydata-result");
            } else {
                found(v.authenticityData, "Authenticity data of " + a.name + " " + v.environment + " " + v.version);
                v.authenticityData = null;
                r.ok("delete-appversion-authenticitydata-result");
            }
            return;
        case "enableAuthenticity":
            expect(r, "POST");
            String enable = formValue(r, "enable");
            if (!"true".equals(enable) && !"false".equals(enable))
                throw new HttpError(400, "enable must be true or false: " + enable);
            v.authenticityEnabled = enable.equals("true");
            r.ok("enable-authenticity-data-result");
            return;
        case "resetAuthenticity":
            expect(r, "POST");
            r.ok("reset-authenticity-data-result");
            return;
        case "authenticityValidationType":
            expect(r, "POST");
            String type = formValue(r, "validationType");
            if (!"dynamic".equalsIgnoreCase(type) && !"static".equalsIgnoreCase(type))
                throw new HttpError(400, "validationType must be dynamic or static: " + type);
            v.validationType = type.toLowerCase(Locale.ROOT);
            r.ok("set-authenticity-validation-type-result");
            return;
        default:
            throw new HttpError(404, "No such resource: applications/" + String.join("/", p));
        }
    }

    private static String formValue(Req r, String name) {
        List<String> values = parseForm(new String(r.body, StandardCharsets.UTF_8)).get(name);
        return values == null ? r.param(name) : values.get(0);
    }

    /** A descriptor names its app version by its applicationKey: id, clientPlatform, version. */
    private static void deployApp(RuntimeState rt, JsonObject descriptor) throws HttpError {
        JsonElement key = descriptor.get("applicationKey");
        String[] k = new String[3];
        String[] names = { "id", "clientPlatform", "version" };
        for (int i = 0; i < 3; i++) {
            JsonElement e = key != null && key.isJsonObject() ? key.getAsJsonObject().get(names[i]) : null;
            if (e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty())
                throw new HttpError(400, "The app descriptor lacks applicationKey." + names[i]);
            k[i] = e.getAsString();
        }
        String displayName = descriptor.has("displayName") ? descriptor.get("displayName").getAsString() : k[0];
        App a = rt.apps.computeIfAbsent(k[0], App::new);
        a.displayName = displayName;
        AppVersion v = a.envs.computeIfAbsent(k[1], e -> new TreeMap<>()).computeIfAbsent(k[2], x -> new AppVersion(k[1], k[2]));
        v.descriptor = descriptor;
        v.displayName = displayName;
        v.deployTime = Instant.now().toString();
    }

    private void license(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "POST");
            JsonObject body = parseJson(r.body);
            for (String k : new String[] { "appID", "category", "licenseType" })
                if (!body.has(k))
                    throw new HttpError(400, "The licence configuration lacks " + k);
            String app = body.get("appID").getAsString();
            found(rt.apps.get(app), "App '" + app + "'");
            rt.licenses.put(app, body);
            r.ok("set-app-licenseconfig-result");
            return;
        }
        expect(r, "GET", "DELETE");
        JsonObject l = found(rt.licenses.get(p.get(0)), "Licence configuration of app '" + p.get(0) + "'");
        if (r.method.equals("GET")) {
            r.xml(Xml.fromJson("licenseConfig", l));
        } else {
            rt.licenses.remove(p.get(0));
            r.ok("delete-app-licenseconfig-result");
        }
    }

    private void devices(Req r, RuntimeState rt, List<String> p) throws IOException, HttpError {
        if (p.isEmpty()) {
            expect(r, "GET");
            String q = r.param("query");
            Xml root = new Xml("devices");
            Xml items = root.child("items");
            int n = 0;
            for (Device d : rt.devices.values()) {
                if (q != null && !contains(d.displayName, q) && !contains(d.userId, q))
                    continue;
                n++;
                Xml item = items.child("item").attr("id", d.id).attr("displayName", d.displayName)
                        .attr("userId", d.userId).attr("status", d.status);
                Xml apps = item.child("applications");
                for (Map.Entry<String, String> e : d.apps.entrySet())
                    apps.child("application").attr("name", e.getKey()).attr("status", e.getValue());
            }
            root.attr("totalListSize", n);
            r.xml(root);
            return;
        }
        Device d = found(rt.devices.get(p.get(0)), "Device '" + p.get(0) + "'");
        if (p.size() == 1) {
            expect(r, "PUT", "DELETE");
            if (r.method.equals("DELETE")) {
                rt.devices.remove(d.id);
                r.ok("remove-device-result");
                return;
            }
            d.status = status(r, DEVICE_STATUSES);
            r.ok("set-device-status-result");
        } else if (p.size() == 3 && p.get(1).equals("applications")) {
            expect(r, "PUT");
            found(d.apps.get(p.get(2)), "App '" + p.get(2) + "' on device '" + d.id + "'");
            d.apps.put(p.get(2), status(r, APP_STATUSES));
            r.ok("set-applicationdevice-status-result");
        } else {
            throw new HttpError(404, "No such resource: devices/" + String.join("/", p));
        }
    }

    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    private static String status(Req r, Set<String> allowed) throws HttpError {
        JsonElement s = parseJson(r.body).get("status");
        if (s == null || !s.isJsonPrimitive() || !allowed.contains(s.getAsString()))
            throw new HttpError(400, "status must be one of " + new java.util.TreeSet<>(allowed) + ": " + s);
        return s.getAsString();
    }

    private void keystore(Req r, RuntimeState rt) throws IOException, HttpError {
        expect(r, "GET", "POST", "DELETE");
        if (r.method.equals("POST")) {
            Map<String, byte[]> parts = multipart(r);
            if (parts == null)
                throw new HttpError(400, "A keystore is sent as a multipart body");
            rt.keystore = new Keystore(part(parts, "keystore"));
            r.ok("keystore-deploy-result");
            return;
        }
        Keystore k = found(rt.keystore, "The keystore of runtime '" + rt.name + "'");
        if (r.method.equals("GET")) {
            r.xml(new Xml("keystore").attr("type", k.type()).attr("size", k.data.length).attr("deployTime", k.deployTime));
        } else {
            rt.keystore = null;
            r.ok("delete-keystore-result");
        }
    }
}
