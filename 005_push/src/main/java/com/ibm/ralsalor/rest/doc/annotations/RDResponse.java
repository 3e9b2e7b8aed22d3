package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the response body of an operation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDResponse {
    String descr() default "";
    String xmlroot() default "";
    RDObjectRule[] grammar() default {};
}
