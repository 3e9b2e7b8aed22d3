/*
 * Names and describes a documentation tag on a type; neither element has a default, so each use
 * must supply both.
 */
package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerTag{
	public String name();
	public String descriptions();
}
