/*
 * Stand-in for the Cloudant client's design document (com.cloudant.client.api.model.DesignDocument),
 * which is not served: lightcouch's design document with the search indexes added.
 */
package com.cloudant.client.api.model;

import com.google.gson.JsonObject;

public class DesignDocument extends org.lightcouch.DesignDocument {

    private JsonObject indexes;

    public JsonObject getIndexes() {
        return indexes;
    }
}
