/*
 * Jackson mix-in for the expanded application reference. Getter auto-detection is off, so only
 * name (as applicationId), enabled and href are written.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApplicationExpandRefMixin {
	
	@JsonProperty("applicationId")
	public abstract String getName(); 
	
	@JsonProperty("enabled")
	public abstract boolean isEnabled();
	
	@JsonProperty("href")
	public abstract String getHref();
	
}
