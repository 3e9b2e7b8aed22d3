package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the error statuses an operation answers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDErrors {
    RDError[] value();
}
