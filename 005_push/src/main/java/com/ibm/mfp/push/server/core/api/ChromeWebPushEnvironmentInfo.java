/*
 * Chrome web push settings add an API key to the web site URL and VAPID keys held by
 * WebPushEnvironmentInfo. validate runs the parent checks first, then rejects a missing or short
 * key. asJson writes apiKey, webSiteUrl and the VAPID keys, and merge reads the same fields back,
 * filling only the values this object lacks.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel(value="ChromeWebSettings")
public class ChromeWebPushEnvironmentInfo extends WebPushEnvironmentInfo {

    /**
     * Minimum apiKey length for validate: a 9-character key is rejected, a 10-character one
     * passes.
     */
    protected static final int GCM_API_KEY_LENGTH = 10;

    private String apiKey;

    @ApiModelProperty(name="apiKey", value="An API key that gives the push service an authorized access to Google services", example="abcdefgxyz123")
    public final String getApiKey() {
        return apiKey;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    @ApiModelProperty(hidden=true)
    public Platform getPlatform() {
        return Platform.WEB_CHROME;
    }

    @Override
    public void validate() throws PushWorksBadRequestException {
        super.validate();
        // The length check runs only when isStringEmpty is false, because || stops at the first
        // true operand.
        if (Utils.isStringEmpty(apiKey) || apiKey.length() < GCM_API_KEY_LENGTH) {
            throw new PushWorksBadRequestException("apiKey");
        }
    }

    @Override
    public String asJson() {
        JSONObject config = new JSONObject();
        config.put("apiKey", apiKey);
        config.put("webSiteUrl", getWebSiteUrl());
        putVapidKeys(config);
        return config.toString();
    }

    @Override
    public void merge(String configStr, byte[] configData) {
        try {
            JSONObject config = (JSONObject) JSON.parse(configStr);
            String configGcmApiKey = (String) config.get("apiKey");
            String configWebSiteUrl = (String) config.get("webSiteUrl");
            // Values already set take priority, so a request giving only a new webSiteUrl keeps
            // the stored apiKey.
            if (Utils.isStringEmpty(apiKey)) {
                setApiKey(configGcmApiKey);
            }
            if (Utils.isStringEmpty(getWebSiteUrl())) {
                setWebSiteUrl(configWebSiteUrl);
            }
            mergeVapidKeys(config);
        } catch (IOException e) {
            // A parse failure is rethrown unchecked, since merge declares no checked exception.
            throw new PushWorksException(e);
        }
    }

    public String toString() {
        return String.format("Chrome Credentials for WebPush [apiKey=%s] [webSiteUrl=%s] ", mask(apiKey), getWebSiteUrl());
    }

    @Override
    @ApiModelProperty(hidden=true)
    public byte[] getCertificateBlob() {
        return null;
    }
}
