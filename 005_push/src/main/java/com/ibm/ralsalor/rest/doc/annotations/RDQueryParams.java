package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the query parameters of an operation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDQueryParams {
    RDQueryParam[] value();
}
