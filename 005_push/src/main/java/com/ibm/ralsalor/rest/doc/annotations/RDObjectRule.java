package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: a JSON object: its name, its attributes (a), its object members (o) and its properties (p).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDObjectRule {
    String name() default "";
    RDAttr[] a() default {};
    RDAttr[] o() default {};
    RDAttr[] p() default {};
}
