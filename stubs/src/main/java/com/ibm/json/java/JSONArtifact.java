/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not served: the common
 * type of JSONObject and JSONArray, with the members the push server calls.
 */
package com.ibm.json.java;

import java.io.IOException;

public interface JSONArtifact {

    /** The JSON text of this object or array. */
    String serialize() throws IOException;
}
