/*
 * Base of the per-platform push settings. Subclasses give the platform, validation, merging with a
 * stored config and any certificate. This class keeps an enabled flag and a raw config blob left
 * out of Jackson JSON.
 */
package com.ibm.mfp.push.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.mfp.push.server.common.Jsonable;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModelProperty;

public abstract class PushEnvironmentInfo implements Jsonable {

    @JsonIgnore
    private byte[] configBlob;
    /**
     * New settings start enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    @ApiModelProperty(hidden=true)
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @JsonIgnore
    public final void setConfigData(byte[] configData) {
        this.configBlob = configData;
    }

    public final byte[] getConfigData() {
        return this.configBlob;
    }
    
    public abstract Platform getPlatform();

    public abstract void validate() throws PushWorksBadRequestException;

    public abstract void merge(String configStr, byte[] configData);

    /**
     * May return null, as the Chrome and Firefox web push settings do.
     */
    public abstract byte[] getCertificateBlob();

    /**
     * @return The secret as toString shows it: masked, or null when it is not set.
     */
    protected static String mask(String secret) {
        return secret == null ? null : "****";
    }
}
