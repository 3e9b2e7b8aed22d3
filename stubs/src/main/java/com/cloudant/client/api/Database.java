/*
 * Stand-in for the Cloudant client's database (com.cloudant.client.api.Database), which is not
 * served: documents kept in memory as JSON, with revisions checked on update and remove. Views
 * and search indexes are JavaScript run by the database server, which this stand-in does not run.
 */
package com.cloudant.client.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.lightcouch.DocumentConflictException;
import org.lightcouch.NoDocumentException;

import com.cloudant.client.api.model.Index;
import com.cloudant.client.api.model.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Database {

    private final CloudantClient client;
    private final URI dbUri;
    private final Map<String, JsonObject> docs = new LinkedHashMap<String, JsonObject>();

    Database(CloudantClient client, URI dbUri) {
        this.client = client;
        this.dbUri = dbUri;
    }

    public URI getDBUri() {
        return dbUri;
    }

    private Gson gson() {
        return client.getGsonBuilder().create();
    }

    synchronized JsonObject get(String id) {
        JsonObject doc = docs.get(id);
        return doc == null ? null : doc.deepCopy();
    }

    /** Stores a document: a new one needs no _rev, an existing one needs its current _rev. */
    synchronized JsonObject store(JsonObject doc, boolean delete) {
        JsonElement id = doc.get("_id");
        if (id == null || id.isJsonNull()) {
            doc.addProperty("_id", UUID.randomUUID().toString().replace("-", ""));
        }
        String docId = doc.get("_id").getAsString();
        JsonObject old = docs.get(docId);
        JsonElement rev = doc.get("_rev");
        String givenRev = rev == null || rev.isJsonNull() ? null : rev.getAsString();
        String oldRev = old == null ? null : old.get("_rev").getAsString();
        if (givenRev == null ? oldRev != null : !givenRev.equals(oldRev)) {
            throw new DocumentConflictException("Document update conflict: " + docId);
        }
        int generation = oldRev == null ? 1 : Integer.parseInt(oldRev.substring(0, oldRev.indexOf('-'))) + 1;
        // The revision suffix is random, where the server derives it from the document's content.
        doc.addProperty("_rev", generation + "-" + UUID.randomUUID().toString().replace("-", ""));
        if (delete || (doc.has("_deleted") && doc.get("_deleted").getAsBoolean())) {
            // The document is dropped outright, where CouchDB keeps a deleted revision of it.
            docs.remove(docId);
        } else {
            docs.put(docId, doc.deepCopy());
        }
        return doc;
    }

    private Response write(Object entity) {
        JsonObject doc = gson().toJsonTree(entity).getAsJsonObject();
        JsonObject stored = store(doc, false);
        return new Response(stored.get("_id").getAsString(), stored.get("_rev").getAsString(), null);
    }

    public Response post(Object entity) {
        return write(entity);
    }

    public Response save(Object entity) {
        return write(entity);
    }

    /**
     * This takes the same path as save, so a missing _id or _rev makes a new document instead of
     * the argument error that lightcouch's update raises.
     */
    public Response update(Object entity) {
        return write(entity);
    }

    public List<Response> bulk(List<?> entities) {
        List<Response> responses = new ArrayList<Response>();
        for (Object entity : entities) {
            JsonObject doc = gson().toJsonTree(entity).getAsJsonObject();
            try {
                JsonObject stored = store(doc, false);
                responses.add(new Response(stored.get("_id").getAsString(), stored.get("_rev").getAsString(), null));
            } catch (DocumentConflictException e) {
                JsonElement id = doc.get("_id");
                responses.add(new Response(id == null ? null : id.getAsString(), null, "conflict"));
            }
        }
        return responses;
    }

    public Response remove(String id, String rev) {
        JsonObject doc = new JsonObject();
        doc.addProperty("_id", id);
        doc.addProperty("_rev", rev);
        if (get(id) == null) {
            throw new NoDocumentException("Document not found: " + id);
        }
        JsonObject stored = store(doc, true);
        return new Response(id, stored.get("_rev").getAsString(), null);
    }

    public boolean contains(String id) {
        return get(id) != null;
    }

    public <T> T find(Class<T> classType, String id) {
        JsonObject doc = get(id);
        if (doc == null) {
            throw new NoDocumentException("Document not found: " + id);
        }
        return gson().fromJson(doc, classType);
    }

    /** The Cloudant Query indexes of the database: none are made through this stand-in. */
    public List<Index> listIndices() {
        return new ArrayList<Index>();
    }

    public View view(String viewId) {
        return new View(viewId);
    }

    public Search search(String searchIndexId) {
        return new Search(searchIndexId);
    }
}
