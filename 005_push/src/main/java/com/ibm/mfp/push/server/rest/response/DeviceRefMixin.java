/*
 * Jackson mix-in for the short device reference. Getter auto-detection is off, so only deviceId,
 * userId and href are written.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceRefMixin {
	
	@JsonProperty("deviceId")
	public abstract String getDeviceId();
	
	@JsonProperty("userId")
	public abstract String getUserId();
	
	@JsonProperty("href")
	public abstract String getHref();
}
