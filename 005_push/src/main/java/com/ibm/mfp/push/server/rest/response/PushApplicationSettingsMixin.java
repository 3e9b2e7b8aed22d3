package com.ibm.mfp.push.server.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Mixin for filtering out required fields from the response JSON body.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public abstract class PushApplicationSettingsMixin {

	/**
	 * Exposes getName under the key applicationId. With getter detection off, no other getter is
	 * serialized.
	 */
	@JsonProperty("applicationId")
	public abstract String getName();
}
