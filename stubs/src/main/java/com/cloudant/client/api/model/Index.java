/*
 * Stand-in for the Cloudant client's query index description (com.cloudant.client.api.model.Index),
 * which is not served.
 */
package com.cloudant.client.api.model;

public class Index {

    private final String designDocId;
    private final String name;

    public Index(String designDocId, String name) {
        this.designDocId = designDocId;
        this.name = name;
    }

    public String getDesignDocId() {
        return designDocId;
    }

    public String getName() {
        return name;
    }
}
