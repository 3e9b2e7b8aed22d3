package com.ibm.mfp.push.server.common;

/**
 * How a resource was created; resources created through the REST API are marked API.
 */
public enum Mode {
	API
}
