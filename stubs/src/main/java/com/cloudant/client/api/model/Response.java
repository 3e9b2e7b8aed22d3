/*
 * Stand-in for the Cloudant client's write answer (com.cloudant.client.api.model.Response), which
 * is not served: the id and revision of the written document, or the error that stopped it.
 */
package com.cloudant.client.api.model;

public class Response {

    private final String id;
    private final String rev;
    private final String error;

    public Response(String id, String rev, String error) {
        this.id = id;
        this.rev = rev;
        this.error = error;
    }

    public String getId() {
        return id;
    }

    public String getRev() {
        return rev;
    }

    public String getError() {
        return error;
    }
}
