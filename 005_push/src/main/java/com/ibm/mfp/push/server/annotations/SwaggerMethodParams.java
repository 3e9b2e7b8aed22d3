/*
 * Groups several SwaggerMethodParam descriptions on one method, kept at runtime so reflection can
 * read the whole list.
 */
package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerMethodParams {
	public SwaggerMethodParam[] value();
}
