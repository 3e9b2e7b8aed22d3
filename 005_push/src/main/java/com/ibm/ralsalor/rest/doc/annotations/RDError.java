package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: one error status an operation answers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDError {
    int code();
    String descr() default "";
}
