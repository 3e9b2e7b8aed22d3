/*
 * Runtime-visible annotation describing one query parameter: its key, a sample value and a
 * description.
 */
package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: one query parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDQueryParam {
    String key();
    String sampleval() default "";
    String descr() default "";
}
