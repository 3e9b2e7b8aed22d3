package com.ibm.mfp.push.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and allowed only on methods. It is not marked repeatable, so a method with
 * several parameters must group them in SwaggerMethodParams.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwaggerMethodParam {
	public String name() default "";
	public String in() default "header";//the parameter is in header/query/path/form/body
	public String description() default "";
	public boolean required() default false;
	public String type() default "";//a reference, or a valid value(array/boolean/integer/number/string)
	public String format() default "";// if it is not reference
	public String reference() default "";//if it's reference, the object name
	public String defaultValue() default "";//if it is not array
	/**
	 * Empty by default, unlike the profiles default in SwaggerMethodDoc.
	 */
	public String[] enumValues() default {};//if it's not reference/array
}
