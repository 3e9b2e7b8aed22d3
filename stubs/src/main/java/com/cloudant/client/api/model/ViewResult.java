/*
 * Stand-in for the Cloudant client's view answer (com.cloudant.client.api.model.ViewResult),
 * which is not served: its rows of key, value and document.
 */
package com.cloudant.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class ViewResult<K, V, T> {

    private List<Rows> rows = new ArrayList<Rows>();

    public List<Rows> getRows() {
        return rows;
    }

    public class Rows {
        private K key;
        private V value;
        private T doc;

        public V getValue() {
            return value;
        }
    }
}
