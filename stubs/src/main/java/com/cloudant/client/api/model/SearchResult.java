/*
 * Stand-in for the Cloudant client's search answer (com.cloudant.client.api.model.SearchResult),
 * which is not served: its rows, bookmark, row count and groups.
 */
package com.cloudant.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResult<T> {

    private long totalRows;
    private String bookmark;
    private List<SearchResultRows> rows = new ArrayList<SearchResultRows>();
    private List<SearchResultGroups> groups = new ArrayList<SearchResultGroups>();

    public long getTotalRows() {
        return totalRows;
    }

    public String getBookmark() {
        return bookmark;
    }

    public List<SearchResultRows> getRows() {
        return rows;
    }

    public List<SearchResultGroups> getGroups() {
        return groups;
    }

    public class SearchResultRows {
        private T doc;

        public T getDoc() {
            return doc;
        }
    }

    public class SearchResultGroups {
        private String by;
        private Long totalRows;

        public String getBy() {
            return by;
        }

        public Long getTotalRows() {
            return totalRows;
        }
    }
}
