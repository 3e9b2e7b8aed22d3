package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: title and description of an operation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDDescription {
    String title() default "";
    String shortdescr() default "";
    String descr() default "";
}
