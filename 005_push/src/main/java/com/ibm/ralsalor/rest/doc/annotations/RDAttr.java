package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: one attribute of a JSON object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDAttr {
    String key() default "";
    String type() default "";
    String descr() default "";
    String sampleval() default "";
    String reference() default "";
}
