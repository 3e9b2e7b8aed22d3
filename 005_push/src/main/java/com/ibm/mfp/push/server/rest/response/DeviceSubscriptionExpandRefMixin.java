/*
 * Jackson mix-in for the expanded subscription reference. Getter auto-detection is off, so only
 * the nine annotated getters are written. Each subscription therefore carries its tag's name,
 * description and last update time, plus the device alias and platform, alongside its own ids and
 * href.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class DeviceSubscriptionExpandRefMixin {
	
	@JsonProperty("subscriptionId")
	public abstract String getSubscriptionId();
	
	@JsonProperty("deviceId")
	public abstract String getDeviceId();
    
    @JsonProperty("userId")
	public abstract String getUserId();
    
    @JsonProperty("tagName")
    public abstract String getTagName();
    
    @JsonProperty("tagDescription")
    public abstract String getTagDescription();
    
    @JsonProperty("tagLastUpdatedTime")
    public abstract String getTagLastUpdatedTime();
    
    @JsonProperty("deviceAlias")
    public abstract String getDeviceAlias();
    
    /**
     * Typed as String here, unlike the Platform enum that the device mixins use for platform.
     */
    @JsonProperty("devicePlatform")
    public abstract String getDevicePlatform();
    
    @JsonProperty("href")
	public abstract String getHref();
}
