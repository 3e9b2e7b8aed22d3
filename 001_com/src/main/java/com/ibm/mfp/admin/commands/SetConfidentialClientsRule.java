/*
 * Adds or updates one confidential client of a runtime. It reads the current list with
 * ShowConfidentialClients and merges id, displayName, secret and allowedScope into the matching
 * entry. The list is written back through SetConfidentialClients's nested class only if
 * addConfidentialClient reports a change, so an unchanged list is not PUT again.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Read the list of confidential clients and add or replace one, then save. 
 */
public class SetConfidentialClientsRule extends LockedActionInterface {
    private static class SetConfidentialClientsRuleLocked extends SetSomeJSONProperty {
        private final String runtime;
        private final String id;
        private final String displayName;
        private final String secret;
        private final String allowedScope;
        
        public SetConfidentialClientsRuleLocked(String runtime, String id, String displayName, String secret, String allowedScope) {
            this.runtime = runtime;
            this.id = id;
            this.displayName = displayName;
            this.secret = secret;
            this.allowedScope = allowedScope;
        }
    
        /**
         * Returns false and leaves the rule alone only when the property already holds the same
         * string. A missing key, a value that is not a string, or a different string is
         * overwritten and counts as a change; for example, displayName "Old" with value "New"
         * becomes "New" and the method returns true.
         */
        private boolean setProperty(JsonObject rule, String property, String value) {
            if (rule.has(property) && rule.get(property).isJsonPrimitive() && rule.get(property).getAsJsonPrimitive().isString() && value.equals(rule.get(property).getAsString()))
                return false;
            rule.add(property, new JsonPrimitive(value));
            return true;
        }

        private boolean addConfidentialClient(JsonObject confidentialClients) {
            boolean modified = false;
            // A missing clients key, or one whose value is not an array, is replaced by an empty
            // array, and that alone marks the object as modified.
            if (!confidentialClients.has("clients") || !confidentialClients.get("clients").isJsonArray()) {
                confidentialClients.add("clients", new JsonArray());
                modified = true;
            }
            JsonArray clients = confidentialClients.get("clients").getAsJsonArray();
            JsonObject rule = null;
            for (int i = 0; i < clients.size(); i++) {
                // Matching uses the exact, case-sensitive id. The first match wins, so any later
                // entries with the same id are left untouched.
                if (id.equals(clients.get(i).getAsJsonObject().get("id").getAsString())) {
                    rule = clients.get(i).getAsJsonObject();
                    break;
                }
            }
            // An unknown id gets a new object holding only its id, appended at the end of the
            // array. The three setters below then fill in the other properties.
            if (rule == null) {
                rule = new JsonObject();
                rule.add("id", new JsonPrimitive(id));
                clients.add(rule);
                modified = true;
            }
            // Uses |= rather than || so that all three setters run even after one has reported a
            // change. For example, an existing entry whose three properties already equal the
            // given values yields false, and no write follows.
            modified |= setProperty(rule, "displayName", displayName);
            modified |= setProperty(rule, "secret", secret);
            modified |= setProperty(rule, "allowedScope", allowedScope);
            return modified;
        }
        
        @Override
        public void execute(String xmlValidation, CloseableHttpClient client,
                ConnectionParams cp) throws RESTException {
            ShowConfidentialClients readCommand = new ShowConfidentialClients(runtime);
            String confidentialClientsString = readCommand.execute(false, xmlValidation, client, cp);
            JsonObject confidentialClients = convertStringToJSON(confidentialClientsString).getAsJsonObject();
            // The write command is built from the serialized JSON string, so the PUT body is
            // always labelled as JSON.
            if (addConfidentialClient(confidentialClients)) {
                confidentialClientsString = convertJSONToString(confidentialClients);
                SetConfidentialClients.SetConfidentialClientsLocked writeCommand = new SetConfidentialClients.SetConfidentialClientsLocked(runtime, confidentialClientsString);
                writeCommand.execute(xmlValidation, client, cp);
            }
        }
    }

    public SetConfidentialClientsRule(String runtime, String id, String displayName, String secret, String allowedScope) {
        super(new SetConfidentialClientsRuleLocked(runtime, id, displayName, secret, allowedScope));
    }
}
