/*
 * Carries an application's id, client platform and version in public fields bound to same-named
 * JSON keys; any other JSON keys are ignored.
 */
package com.ibm.mfp.java.token.validator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationKey {
    
    @JsonProperty("id")
    public String id;
    
    
    @JsonProperty("clientPlatform")
    public String clientPlatform;

    
    @JsonProperty("version")
    public String version;

    
    public ApplicationKey(final String id, final String clientPlatform, final String version) {
        this.id = id;
        this.clientPlatform = clientPlatform;
        this.version = version;
    }

    
    /**
     * Lets Jackson create an empty instance before it sets the annotated fields.
     */
    protected ApplicationKey() {}
    
}
