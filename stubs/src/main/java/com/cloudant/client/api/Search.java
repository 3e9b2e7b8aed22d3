/*
 * Stand-in for the Cloudant client's search query (com.cloudant.client.api.Search), which is not
 * served. Search indexes are JavaScript run by the database server; the in-memory stand-in
 * database runs none, so a query fails with CouchDbException.
 */
package com.cloudant.client.api;

import org.lightcouch.CouchDbException;

import com.cloudant.client.api.model.SearchResult;

public class Search {

    private final String searchIndexId;

    Search(String searchIndexId) {
        this.searchIndexId = searchIndexId;
    }

    public Search bookmark(String bookmark) {
        return this;
    }

    public Search sort(String sortJson) {
        return this;
    }

    public Search limit(Integer limit) {
        return this;
    }

    public Search includeDocs(Boolean includeDocs) {
        return this;
    }

    public Search groupLimit(Integer limit) {
        return this;
    }

    public Search groupField(String fieldName, boolean isNumber) {
        return this;
    }

    public <T> SearchResult<T> querySearchResult(String query, Class<T> classOfT) {
        throw new CouchDbException("Search index " + searchIndexId + " needs a database server to run its functions");
    }
}
