package com.ibm.ralsalor.rest.doc.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * REST documentation: the base URL of the documented resources.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RDBaseURL {
    String baseURL();
}
