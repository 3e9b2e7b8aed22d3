package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Annotation to define the Push Service APIs' Swagger method doc
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerMethodDoc {
	public String summary();
	public String description();	
	public boolean deprecated() default false;
	public String externalDocs() default "";
	/**
	 * tag has no default and must always be given. The profiles default is a one-element array
	 * holding an empty string, not an empty array.
	 */
	public String tag();
	public String[] profiles() default {""};
}
