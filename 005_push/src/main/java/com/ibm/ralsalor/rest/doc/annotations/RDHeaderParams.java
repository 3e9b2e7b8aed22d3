package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the request headers of an operation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDHeaderParams {
    RDHeaderParam[] values();
}
