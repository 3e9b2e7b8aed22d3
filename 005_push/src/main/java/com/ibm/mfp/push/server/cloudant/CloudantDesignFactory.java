package com.ibm.mfp.push.server.cloudant;

/**
 * Instantiates the self managing design documents, by hardcoding their implementation class.
 */
public class CloudantDesignFactory {
	public static CloudantPushDesign getDesign(String latestDesignDoc) {
		// "pushworks" is the only known name, and any other name returns null.
		if (latestDesignDoc.equals("pushworks")) {
			return new CloudantFirstVersionDesign();
		}
		return null;
	}
}
