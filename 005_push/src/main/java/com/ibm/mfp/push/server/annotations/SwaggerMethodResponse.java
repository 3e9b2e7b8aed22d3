/*
 * Describes one documented response of a method, kept at runtime; every element defaults to an
 * empty string, so each may be left out.
 */
package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerMethodResponse {
	public String name() default "";
	public String description() default "";
	public String example() default "";
	public String reference() default "";
	public String headers() default "";
}
