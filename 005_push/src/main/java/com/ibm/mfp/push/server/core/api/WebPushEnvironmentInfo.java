/*
 * Base for web push settings: adds the web site URL, which validate checks, and a VAPID key pair.
 * putVapidKeys and mergeVapidKeys let subclasses write the keys into a stored settings JSON
 * object, or fill empty keys from it, under the keys vapidPublicKey and vapidPrivateKey.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModelProperty;

public abstract class WebPushEnvironmentInfo extends PushEnvironmentInfo {
	
	private String webSiteUrl;
	private String vapidPublicKey;
	private String vapidPrivateKey;

	@Override
	public void validate() throws PushWorksBadRequestException {	
		// Rejects the settings, with the field name webSiteUrl as the message, when
		// Utils.isValidUrl refuses the URL; the VAPID keys are not checked here.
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

	@ApiModelProperty(name="vapidPublicKey", value="The application server's VAPID public key (base64url), handed to the browsers that subscribe")
	public final String getVapidPublicKey() {
		return vapidPublicKey;
	}

	public final void setVapidPublicKey(String vapidPublicKey) {
		this.vapidPublicKey = vapidPublicKey;
	}

	@ApiModelProperty(name="vapidPrivateKey", value="The application server's VAPID private key (base64url) signing each push request")
	public final String getVapidPrivateKey() {
		return vapidPrivateKey;
	}

	public final void setVapidPrivateKey(String vapidPrivateKey) {
		this.vapidPrivateKey = vapidPrivateKey;
	}

	/**
	 * Writes the VAPID keys into a settings JSON object, and reads them back where this object has
	 * none.
	 */
	protected final void putVapidKeys(JSONObject config) {
		// Both keys are written even when null, and the names must match the ones mergeVapidKeys
		// reads.
		config.put("vapidPublicKey", vapidPublicKey);
		config.put("vapidPrivateKey", vapidPrivateKey);
	}

	protected final void mergeVapidKeys(JSONObject config) {
		// Each key is taken from the JSON only when this object's own value is empty, so keys
		// already set here survive a merge.
		if (Utils.isStringEmpty(vapidPublicKey)) {
			vapidPublicKey = (String) config.get("vapidPublicKey");
		}
		if (Utils.isStringEmpty(vapidPrivateKey)) {
			vapidPrivateKey = (String) config.get("vapidPrivateKey");
		}
	}
	
}
