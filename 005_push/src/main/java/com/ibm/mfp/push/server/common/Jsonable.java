package com.ibm.mfp.push.server.common;

/**
 * A json-able object
 */
public interface Jsonable {

	/**
	 * The json-serialization form of the object in a string.
	 * Each class should implement this method according to its own JSON schema.
	 * 
	 * @return The JSON in a string
	 */
	String asJson();
}
