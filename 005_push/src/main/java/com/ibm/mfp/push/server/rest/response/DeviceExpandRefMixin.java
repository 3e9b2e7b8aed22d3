/*
 * Jackson mix-in for the expanded device reference. Getter auto-detection is off, so only the nine
 * annotated getters are written, among them the token, locale and coordinates. That makes it
 * richer than the plain device reference, which has just deviceId, userId and href.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.common.Platform;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceExpandRefMixin {
	
	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("userId")
	public abstract String getUserId();

	@JsonProperty("platform")
	public abstract Platform getPlatform();
	
	@JsonProperty("alias")
	public abstract String getAlias();

	@JsonProperty("token")
	public abstract String getToken();
	
	@JsonProperty("locale")
	public abstract String getLocale();
	
	@JsonProperty("latitude")
	public abstract String getLatitude();

	@JsonProperty("longitude")
	public abstract String getLongitude();

	@JsonProperty("href")
	public abstract String getHref();
}
