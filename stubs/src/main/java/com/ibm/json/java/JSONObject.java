/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not served: a JSON object
 * kept as a raw HashMap; toString() gives its JSON text.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap implements JSONArtifact {

    public static JSONObject parse(String str) throws IOException {
        return (JSONObject) JSON.parseAs(str, JSONObject.class);
    }

    public static JSONObject parse(InputStream is) throws IOException {
        return (JSONObject) JSON.parseAs(JSON.read(is), JSONObject.class);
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
