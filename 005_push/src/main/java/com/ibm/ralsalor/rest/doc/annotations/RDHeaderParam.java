/*
 * Runtime-visible annotation describing one request header: its key, default value, description
 * and whether it is optional.
 */
package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: one request header.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDHeaderParam {
    String key();
    String defaultVal() default "";
    String descr() default "";
    boolean optional() default false;
}
