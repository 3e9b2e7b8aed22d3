package com.ibm.mfp.push.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

/**
 * Firefox web push settings hold the web site URL and the VAPID keys. There is no API key or
 * certificate.
 */
@ApiModel(value="FirefoxWebSettings")
public class FirefoxWebPushEnvironmentInfo extends WebPushEnvironmentInfo {

    @Override
    @ApiModelProperty(hidden=true)
    public Platform getPlatform() {
        return Platform.WEB_FIREFOX;
    }

    /**
     * webSiteUrl and the VAPID keys are written, the same fields that merge reads back.
     */
    @Override
    public String asJson() {
        JSONObject config = new JSONObject();
        config.put("webSiteUrl", getWebSiteUrl());
        putVapidKeys(config);
        return config.toString();
    }

    @Override
    public void merge(String configStr, byte[] configData) {
        try {
            JSONObject config = (JSONObject) JSON.parse(configStr);
            String configWebSiteUrl = (String) config.get("webSiteUrl");
            if (Utils.isStringEmpty(getWebSiteUrl())) {
                setWebSiteUrl(configWebSiteUrl);
            }
            mergeVapidKeys(config);
        } catch (IOException e) {
            throw new PushWorksException(e);
        }
    }

    public String toString() {
        return String.format("Firefox Credentials for WebPush [webSiteUrl=%s] ", getWebSiteUrl());
    }

    @Override
    @ApiModelProperty(hidden=true)
    public byte[] getCertificateBlob() {
        return null;
    }
}
