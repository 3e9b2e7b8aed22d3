/*
 * Stand-in for the Cloudant client (com.cloudant.client.api.CloudantClient), which is not served:
 * it keeps each database's documents in memory instead of reaching a Cloudant account, and
 * answers the plain document requests (GET, PUT, POST of JSON documents) sent to a database's URI.
 */
package com.cloudant.client.api;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.lightcouch.CouchDbException;
import org.lightcouch.DocumentConflictException;

import com.cloudant.client.api.model.ConnectOptions;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CloudantClient {

    private final String url;
    private final Map<String, Database> databases = new LinkedHashMap<String, Database>();
    private GsonBuilder gsonBuilder = new GsonBuilder();

    /**
     * The user, password and options are ignored and nothing is contacted, unlike the real client,
     * which logs in to the account with them.
     */
    public CloudantClient(String url, String user, String password, ConnectOptions options) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public synchronized Database database(String name, boolean create) {
        Database db = databases.get(name);
        if (db == null) {
            db = new Database(this, URI.create(url + name + "/"));
            // With create false, an unknown name gives a fresh, unrecorded Database on each call,
            // so its documents stay in that one object and getAllDbs and executeRequest never see
            // it, while the real client addresses the database kept on the server.
            if (create) {
                databases.put(name, db);
            }
        }
        return db;
    }

    public synchronized List<String> getAllDbs() {
        return new ArrayList<String>(databases.keySet());
    }

    public void setGsonBuilder(GsonBuilder gsonBuilder) {
        this.gsonBuilder = gsonBuilder;
    }

    GsonBuilder getGsonBuilder() {
        return gsonBuilder;
    }

    /**
     * Nothing is released here, while the real client shuts down its HTTP connections.
     */
    public void shutdown() {
    }

    /** Answers a GET of a document, a PUT of a document or a POST of a new document to a database. */
    public HttpResponse executeRequest(HttpRequestBase request) {
        String uri = request.getURI().toString();
        Database db = null;
        synchronized (this) {
            for (Database d : databases.values()) {
                if (uri.startsWith(d.getDBUri().toString())) {
                    db = d;
                }
            }
        }
        if (db == null) {
            return answer(404, "{\"error\":\"not_found\",\"reason\":\"no_db_file\"}");
        }
        String docId = uri.substring(db.getDBUri().toString().length());
        try {
            if ("GET".equals(request.getMethod())) {
                JsonObject doc = db.get(docId);
                return doc == null ? answer(404, "{\"error\":\"not_found\",\"reason\":\"missing\"}") : answer(200, doc.toString());
            }
            if (request instanceof HttpEntityEnclosingRequest) {
                JsonObject doc = JsonParser.parseString(
                        EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity())).getAsJsonObject();
                if (!docId.isEmpty()) {
                    doc.addProperty("_id", docId);
                }
                JsonObject stored = db.store(doc, false);
                return answer(201, "{\"ok\":true,\"id\":\"" + stored.get("_id").getAsString() + "\",\"rev\":\""
                        + stored.get("_rev").getAsString() + "\"}");
            }
        } catch (DocumentConflictException e) {
            return answer(409, "{\"error\":\"conflict\"}");
        } catch (IOException e) {
            throw new CouchDbException(e);
        }
        return answer(405, "{\"error\":\"method_not_allowed\"}");
    }

    private static HttpResponse answer(int status, String body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
        response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return response;
    }
}
