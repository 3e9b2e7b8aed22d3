/*
 * Stand-in for the Cloudant client's view query (com.cloudant.client.api.View), which is not
 * served. A view's map and reduce functions are JavaScript run by the database server; the
 * in-memory stand-in database runs none, so a query fails with CouchDbException.
 */
package com.cloudant.client.api;

import java.util.List;

import org.lightcouch.CouchDbException;

import com.cloudant.client.api.model.ViewResult;

public class View {

    private final String viewId;

    View(String viewId) {
        this.viewId = viewId;
    }

    public View key(Object... key) {
        return this;
    }

    public View keys(Object... keys) {
        return this;
    }

    public View startKey(Object... key) {
        return this;
    }

    public View endKey(Object... key) {
        return this;
    }

    public View reduce(Boolean reduce) {
        return this;
    }

    public View group(Boolean group) {
        return this;
    }

    public View groupLevel(Integer level) {
        return this;
    }

    public View includeDocs(Boolean includeDocs) {
        return this;
    }

    public <T> List<T> query(Class<T> classOfT) {
        throw notRun();
    }

    public <K, V, T> ViewResult<K, V, T> queryView(Class<K> classOfK, Class<V> classOfV, Class<T> classOfT) {
        throw notRun();
    }

    public int queryForInt() {
        throw notRun();
    }

    private CouchDbException notRun() {
        return new CouchDbException("View " + viewId + " needs a database server to run its functions");
    }
}
