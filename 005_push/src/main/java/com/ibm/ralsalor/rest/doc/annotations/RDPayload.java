package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the request body of an operation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDPayload {
    String descr() default "";
    String xmlroot() default "";
    RDObjectRule[] grammar() default {};
}
