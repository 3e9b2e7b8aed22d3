/*
 * Immutable-looking holder that passes a byte array through unchanged.
 */
package com.ibm.mfp.push.server.rest;

public class ByteArrayWorkaround {
	private byte[] mBytes;
	
	public ByteArrayWorkaround(byte[] pBytes) {
		mBytes = pBytes;
	}
	
	public byte[] getBytes() {
		return mBytes;
	}

}
