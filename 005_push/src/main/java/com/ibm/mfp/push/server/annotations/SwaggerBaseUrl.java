package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Annotation to define the Swagger doc base URL and which contains the basic info of URL relationship with Swagger doc
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerBaseUrl {
	/**
	 * None of the three elements has a default, so every annotated type must supply title, version
	 * and base URL.
	 */
	public String title();	
	public String version();
	public String baseURL();
}
