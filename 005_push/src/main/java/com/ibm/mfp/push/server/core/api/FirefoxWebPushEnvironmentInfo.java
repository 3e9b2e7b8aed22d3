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
 * Firefox web push settings hold only the web site URL. There is no key or certificate.
 */
@ApiModel(value="FirefoxWebSettings")
public class FirefoxWebPushEnvironmentInfo extends WebPushEnvironmentInfo {

    @Override
    @ApiModelProperty(hidden=true)
    public Platform getPlatform() {
        return Platform.WEB_FIREFOX;
    }

    /**
     * Only webSiteUrl is written, the same single field that merge reads back.
     */
    @Override
    public String asJson() {
        JSONObject config = new JSONObject();
        config.put("webSiteUrl", getWebSiteUrl());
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
