/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not served: a JSON array
 * kept as a raw ArrayList; toString() gives its JSON text.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList implements JSONArtifact {

    public static JSONArray parse(String str) throws IOException {
        return (JSONArray) JSON.parseAs(str, JSONArray.class);
    }

    @Override
    public String serialize() throws IOException {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        JSON.write(this, sb);
        return sb.toString();
    }
}
