/*
 * Holds the Safari web push settings (certificate reference and password, website push ID, URL
 * format string, allowed domains and site name) on top of the web site URL kept by
 * WebPushEnvironmentInfo. asJson writes these values as a flat JSON string, and merge reads the
 * same keys back from such a string to fill only the fields that are still empty, so the two
 * methods must stay in step key by key. The certificate bytes travel apart from that JSON, as the
 * configData argument of merge, and are stored both as the inherited config data and as
 * certificateBlob.
 */
package com.ibm.mfp.push.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel("SafariWebSettings")
public final class SafariWebPushEnvironmentInfo extends WebPushEnvironmentInfo {

	private String password;

	private String certificate;

	private String certificateExpiryDate;

	private String lastUpdatedTime;

	private String websitePushId;

	private String urlFormatString;

	@JsonIgnore
	private byte[] certificateBlob;

	/**
	 * Left out of Jackson output, yet still written by asJson and read back by merge, so it
	 * persists in the stored settings string.
	 */
	@JsonIgnore
	private String allowedDomains;

	private String websiteName;

	@ApiModelProperty(name="certificate", value="The Web Push certificate", example="apns-certificate.p12")
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	@ApiModelProperty(hidden=true)
	public String getCertificateExpiryDate() {
		return certificateExpiryDate;
	}

	public void setCertificateExpiryDate(String certificateExpiryDate) {
		this.certificateExpiryDate = certificateExpiryDate;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		config.put("certificate",certificate); 
		config.put("password",password); 
		config.put("isSandBox", false); // Safari settings don't have a 'sandbox mode'
		config.put("webSiteUrl", getWebSiteUrl());
		config.put("allowedDomains",allowedDomains);
		config.put("urlFormatString", urlFormatString);
		// The key is spelled websitePushID, unlike the field; merge reads the same spelling, so
		// both must change together.
		config.put("websitePushID", websitePushId);
		config.put("websiteName", websiteName);
		
		return config.toString();	
	}

	@ApiModelProperty(hidden=true)
	@Override
	public Platform getPlatform() {
		return Platform.WEB_SAFARI;
	}

	// Fills in only the values that are not yet set from the given stored configuration.
	@Override
	public void merge(String configStr, byte[] configData) {
		try	{
			// Parse failures surface as IOException and are rethrown below as PushWorksException.
			JSONObject config = (JSONObject)JSON.parse(configStr);
			
			String configWebSiteUrl = (String)config.get("webSiteUrl");
			// Every field here follows one rule: a value already on this object wins, and the
			// stored one is used only when the current one is empty. For example, websiteName
			// "Shop" stays, while a null websitePushId takes the stored ID.
			if(Utils.isStringEmpty(getWebSiteUrl())) {
				setWebSiteUrl(configWebSiteUrl);
			}
			
			String configWebsiteName = (String)config.get("websiteName");
			if(Utils.isStringEmpty(websiteName)) {
				setWebsiteName(configWebsiteName);
			}
			
			String configWebPushId = (String)config.get("websitePushID");
			if(Utils.isStringEmpty(websitePushId)) {
				setWebsitePushId(configWebPushId);
			}
			
			String configUrlArgs = (String)config.get("urlFormatString");
			if(Utils.isStringEmpty(urlFormatString)) {
				setUrlFormatString(configUrlArgs);
			}
			
			String configAllowedDomain = (String)config.get("allowedDomains");
			if(Utils.isStringEmpty(allowedDomains)) {
				setAllowedDomains(configAllowedDomain);
			}
			
			String configCertificate = (String)config.get("certificate");
			String configPassword = (String)config.get("password");
			
			// The certificate name and its bytes are taken together, and only when both the config
			// data and the certificate are still empty, so a new name or new bytes on this object
			// are never mixed with the stored pair. The same bytes go to both the config data and
			// certificateBlob.
			if( Utils.isByteArrayEmpty(getConfigData()) && Utils.isStringEmpty(certificate)) {
				setConfigData(configData);				
				setCertificate(configCertificate);
				setCertificateBlob(configData);
			}
						
			// The password is merged apart from the certificate block, so a new certificate given
			// without a password keeps the stored password.
			if(Utils.isStringEmpty(password)) {
				setPassword(configPassword);
			}
			
		} catch (IOException e) {
			throw new PushWorksException(e);		
		}
		
	}

	public void setLastUpdatedTime(String lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;		
	}

	@ApiModelProperty(hidden=true)
	public String getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	@ApiModelProperty(hidden=true)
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
	
	@Override
	public String toString() {
		// Prints only the certificate name.
		return String.format("SafariCredentials [certificate=%s]", certificate);  //$NON-NLS-1$
	}

	@JsonIgnore
	public void setAllowedDomains(String allowedDomains) {
		this.allowedDomains = allowedDomains;
	}	

	public void setWebsiteName(String websiteName) {
		this.websiteName = websiteName;
	}
	
	@ApiModelProperty(name="websitePushID", value="Unique reverse-domain string for your Website Push ID ",example="web.com.example")
	public String getWebsitePushId() {
		return websitePushId;
	}

	@ApiModelProperty(name="urlFormatString", value="The URL to go when the notification is clicked",example="http://%@")
	public String getUrlFormatString() {
		return urlFormatString;
	}

	@JsonIgnore	
	public String getAllowedDomains() {
		return allowedDomains;
	}

	@ApiModelProperty(name="websiteName", value="The website name. This is the heading used in Notification Center",example="Sample Website")
	public String getWebsiteName() {
		return websiteName;
	}
	
	@JsonIgnore
	public void setCertificateBlob(byte[] certificateBlob) {
		this.certificateBlob = certificateBlob;
	}

	@Override
	@JsonIgnore
	@ApiModelProperty(hidden=true)
	public byte[] getCertificateBlob() {
		return certificateBlob;
	}
	
	/**
	 * setBlob and getBlob are aliases of the certificateBlob accessors and share the same field.
	 */
	@JsonIgnore
	public void setBlob(byte[] certificateBlob) {
		this.certificateBlob = certificateBlob;
	}

	@JsonIgnore
	public byte[] getBlob() {
		return certificateBlob;
	}	
}
