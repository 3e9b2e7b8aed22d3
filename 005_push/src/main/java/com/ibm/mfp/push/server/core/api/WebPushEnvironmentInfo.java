package com.ibm.mfp.push.server.core.api;

import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModelProperty;

/**
 * Adds the website URL that every web push platform requires.
 */
public abstract class WebPushEnvironmentInfo extends PushEnvironmentInfo {
	
	private String webSiteUrl;

	@Override
	public void validate() throws PushWorksBadRequestException {	
		// The field name is the exception message, so callers can tell which field was rejected.
		if(!Utils.isValidUrl(webSiteUrl)) {
			throw new PushWorksBadRequestException("webSiteUrl");
		}	
	}

	@ApiModelProperty(name="webSiteUrl", value="The URL of the WebSite / WebApp that should be permitted to subscribe to WebPush", example="http://www.mywebpush.com")
	public final String getWebSiteUrl() {
		return webSiteUrl;
	}

	public final void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}
	
}
