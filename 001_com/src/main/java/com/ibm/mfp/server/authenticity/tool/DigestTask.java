/*
 * Feeds the first length bytes of a buffer into a shared MessageDigest as a Runnable, then
 * releases a semaphore permit so a waiting caller can continue.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.security.MessageDigest;
import java.util.concurrent.Semaphore;

public class DigestTask implements Runnable {

	MessageDigest digest;
	byte[] data;
	int length;
	Semaphore semaphore;
	
	public DigestTask(Semaphore semphore, MessageDigest digest, byte[] data, int length) {
		this.digest = digest;
		this.data = data;
		this.length = length;
		this.semaphore = semphore;
	}
	
	
	@Override
	public void run() {
		digest.update(data, 0, length);
		
		// Released only after update returns, so acquiring this permit means the chunk has been
		// digested.
		semaphore.release();
	}

}
