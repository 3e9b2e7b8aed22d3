/*
 * Holds the Safari web push settings: the certificate name and password, the website push ID, URL
 * format string, allowed domains and website name. asJson writes these fields, with isSandBox
 * fixed to false, to a JSON string. merge reads the same keys back, filling only the fields that
 * are still blank. getPlatform reports WEB_SAFARI.
 */
package com.ibm.mfp.push.server.notification.webpush.safari;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.WebPushEnvironmentInfo;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel(value = "SafariWebSettings")
public final class SafariWebPushEnvironmentInfo extends WebPushEnvironmentInfo {

	/**
	 * Certificate password. It is hidden from the API model but still written by asJson and filled
	 * by merge.
	 */
	private String password; 
	private String certificate;	
	private String certificateExpiryDate;
	/**
	 * Plain string, stored and returned as given; nothing here parses or updates it.
	 */
	private String lastUpdatedTime;


	private String websitePushId;
	private String urlFormatString;
	@JsonIgnore
	private String allowedDomains;
	private String websiteName;

	@ApiModelProperty(name="certificate", value = "The Web Push certificate", example = "apns-certificate.p12")
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	@ApiModelProperty(hidden = true)
	public String getCertificateExpiryDate() {
		return certificateExpiryDate;
	}

	public void setCertificateExpiryDate(String certificateExpiryDate) {
		this.certificateExpiryDate = certificateExpiryDate;
	}

	@Override
	public String asJson() {
		// The key "websitePushID" (capital ID) must match the key that merge reads back. The web
		// site URL comes from the superclass accessor.
		JSONObject config = new JSONObject();

		config.put("certificate", certificate);
		config.put("password", password);
		// Always false for this platform; merge never reads it back.
		config.put("isSandBox", false);
		config.put("webSiteUrl", this.getWebSiteUrl());

		config.put("allowedDomains", allowedDomains);
		config.put("urlFormatString", urlFormatString);
		config.put("websitePushID", websitePushId);
		config.put("websiteName", websiteName);

		return config.toString();
	}

	@Override
	@ApiModelProperty(hidden = true)
	public Platform getPlatform() {
		return Platform.WEB_SAFARI;
	}

	@Override
	public void merge(String configStr, byte[] configData) {

		try {
			// The cast assumes the top-level JSON is an object; other JSON shapes fail with
			// ClassCastException.
			JSONObject config = (JSONObject) JSON.parse(configStr);

			String configWebSiteUrl = (String) config.get("webSiteUrl");
			if (Utils.isStringEmpty(getWebSiteUrl())) {
				setWebSiteUrl(configWebSiteUrl);
			}
			String configWebsiteName = (String) config.get("websiteName");
			if (Utils.isStringEmpty(websiteName)) {
				setWebsiteName(configWebsiteName);
			}
			String configWebPushId = (String) config.get("websitePushID");
			if (Utils.isStringEmpty(websitePushId)) {
				setWebsitePushId(configWebPushId);
			}
			String configUrlArgs = (String) config.get("urlFormatString");
			if (Utils.isStringEmpty(urlFormatString)) {
				setUrlFormatString(configUrlArgs);
			}
			String configAllowedDomain = (String) config.get("allowedDomains");
			if (Utils.isStringEmpty(allowedDomains)) {
				setAllowedDomains(configAllowedDomain);
			}

			String configCertificate = (String) config.get("certificate");
			String configPassword = (String) config.get("password");

			// Config data and certificate name are replaced together, and only when both are
			// empty. The bytes come from the configData argument, not from the JSON.
			if(Utils.isByteArrayEmpty(getConfigData()) && Utils.isStringEmpty(certificate)) {
				setConfigData(configData);
				setCertificate(configCertificate);
			}

			if (Utils.isStringEmpty(password)) {
				setPassword(configPassword);
			}
		} catch (IOException e) {
			// Parse failures are rethrown as the unchecked PushWorksException.
			throw new PushWorksException(e);
		}
	}

	public void setLastUpdatedTime(String lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	@ApiModelProperty(hidden = true)
	public String getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	/****** Following are WebPush related Settings ********/

	@ApiModelProperty(hidden = true)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setWebsitePushId(String websitePushId) {
		this.websitePushId = websitePushId;
	}

	public void setUrlFormatString(String urlFormatString) {
		this.urlFormatString = urlFormatString;
	}

	@JsonIgnore
	public void setAllowedDomains(String allowedDomains) {
		this.allowedDomains = allowedDomains;
	}

	public void setWebsiteName(String websiteName) {
		this.websiteName = websiteName;
	}

	@ApiModelProperty(name="websitePushID", value = "Unique reverse-domain string for your Website Push ID ", example = "web.com.example")
	public String getWebsitePushId() {
		return websitePushId;
	}

	@ApiModelProperty(name="urlFormatString", value = "The URL to go when the notification is clicked", example = "http://%@")
	public String getUrlFormatString() {
		return urlFormatString;
	}

	@JsonIgnore
	public String getAllowedDomains() {
		return allowedDomains;
	}

	@ApiModelProperty(name="websiteName", value = "The website name. This is the heading used in Notification Center", example = "Sample Website")
	public String getWebsiteName() {
		return websiteName;
	}



	/****** End WebPush related Settings ********/

	@Override
	@ApiModelProperty(hidden = true)
	public byte[] getCertificateBlob() {
		//Not Needed.
		return null;
	}


}
