package com.ibm.ralsalor.config.util.nosql;

/**
 * HTTP methods of the requests sent to the NoSQL and analytics servers.
 */
public enum HttpRequestType {
	GET
}
