/*
 * Collects the settings of a store query through chained calls, each returning the builder itself,
 * and leaves build to store-specific subclasses. The defaults are offset 0, size 0 and no count
 * field or filter; the database store treats size 0 as no row limit.
 */
package com.ibm.mfp.push.server.core;

import com.ibm.mfp.push.server.result.filter.PredicateBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushServiceQueryBuilder<F> {
    private Class<F> find = null;
    private List<String> fields = new ArrayList<String>();
    private Map<String, Object> params = new HashMap<String, Object>();
    private String countField = null;
    private int offset = 0;
    private int size = 0;

    private PredicateBuilder filter;

    PushServiceQueryBuilder() {
    }

    PushServiceQueryBuilder<F> find(Class<F> find) {
        this.find = find;
        return this;
    }

    /**
     * Replaces the field list with a fixed-size view of the arguments, so later attempts to add to
     * it throw.
     */
    PushServiceQueryBuilder<F> fields(String... fields) {
        this.fields = Arrays.asList(fields);
        return this;
    }

    PushServiceQueryBuilder<F> count(String countField) {
        this.countField = countField;
        return this;
    }

    /**
     * Repeating a name replaces its earlier value; params(Map) merges entries the same way.
     */
    public PushServiceQueryBuilder<F> param(String paramName, Object paramValue) {
        this.params.put(paramName, paramValue);
        return this;
    }

    PushServiceQueryBuilder<F> params(Map<String, Object> params) {
        this.params.putAll(params);
        return this;
    }

    PushServiceQueryBuilder<F> offset(int offset) {
        this.offset = offset;
        return this;
    }

    PushServiceQueryBuilder<F> size(int size) {
        this.size = size;
        return this;
    }

    <T> PushServiceQueryBuilder<F> filter(PredicateBuilder filter) {
        this.filter = filter;
        return this;
    }

    Class<F> find(){
        return find;
    }

    List<String> fields(){
        return fields;
    }

    Map<String, Object> params() {
        return params;
    }

    String count(){
        return countField;
    }

    int offset(){
        return offset;
    }

    int size(){
        return size;
    }

    public abstract PushServiceQuery<F> build();

    PredicateBuilder filter(){
        return filter;
    }

}
