package com.ibm.mfp.java.token.validator;

import java.util.Map;

/**
 * The answer of the authorization server's introspection endpoint for one token: whether it is active,
 * its scope and expiry, and the other claims of the answer as additional data.
 */
public class TokenIntrospectionData {

    private final String scope;
    private final long exp;
    private final boolean active;
    private Map<String, Object> data;

    public TokenIntrospectionData(String scope, long exp, boolean active) {
        this.scope = scope;
        this.exp = exp;
        this.active = active;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getScope() {
        return scope;
    }

    public long getExp() {
        return exp;
    }

    public boolean isActive() {
        return active;
    }
}
