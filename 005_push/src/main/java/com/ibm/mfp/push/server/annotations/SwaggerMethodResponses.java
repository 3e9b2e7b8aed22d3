/*
 * Wraps an array of SwaggerMethodResponse entries so one method can carry several response
 * descriptions, readable by reflection at runtime.
 */
package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerMethodResponses {
	public SwaggerMethodResponse[] value();
}
