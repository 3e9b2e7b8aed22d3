/*
 * Jackson mix-in for the full application view. Getter auto-detection is off, so only the six
 * annotated getters are written, with getName under the key applicationId. Any other getter on the
 * target class stays out of the JSON.
 */
package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.common.Mode;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class ApplicationMixin {
	
	@JsonProperty("applicationId")
	public abstract String getName(); 
	
	@JsonProperty("enabled")
	public abstract boolean isEnabled();
	
	@JsonProperty("createdTime")
	public abstract String getCreatedTime();
	
	@JsonProperty("lastUpdatedTime")
	public abstract String getLastUpdatedTime();
	
	@JsonProperty("createdMode")
	public abstract Mode getCreatedMode();
	
	@JsonProperty("href")
	public abstract String getHref();
	
}
