/*
 * Lets one type carry several SwaggerTag entries as an array, kept for reflection at runtime.
 */
package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerTags{
	public SwaggerTag[] value();
}
