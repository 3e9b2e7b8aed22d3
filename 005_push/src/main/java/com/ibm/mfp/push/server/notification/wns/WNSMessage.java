/*
 * Adds an expiration time and a cache policy to the shared Windows message fields. Concrete WNS
 * messages extend both this class and its builder, and each supplies its own payload encoding.
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.mfp.push.server.notification.windows.WindowsMessage;

import java.io.Serializable;

/**
 * Represents WNS message.
 */
public abstract class WNSMessage extends WindowsMessage implements Serializable {
	private static final long serialVersionUID = -8832109112703008444L;
	
	/**
	 * Stays 0 when the builder's expirationTime is never called.
	 */
	private final long expirationTime;
	
	private final String cachePolicy;
	
	/**
	 *  Builder for WNS message.
	 */
	protected static abstract class Builder extends WindowsMessage.Builder {
		private long expirationTime;
		
		private String cachePolicy;
		
		public Builder() {
		}
		
		/**
		 * Returns WNSMessage.Builder, so callers keep a builder variable of the subclass type to
		 * reach build() instead of chaining build() after this call.
		 */
		public WNSMessage.Builder expirationTime(long expirationTime) {
			this.expirationTime = expirationTime;
			return this;
		}
		
		public WNSMessage.Builder cachePolicy(String cachePolicy) {
			this.cachePolicy = cachePolicy;
			return this;
		}
	}
	
	/**
	 * Creates a WNS message.
	 */
	protected WNSMessage(Builder builder) {
		super(builder);

		expirationTime = builder.expirationTime;
		cachePolicy = builder.cachePolicy;
	}
	
	/**
	 * The message expiration date time.
	 */
	public long expirationTime() {
		return expirationTime;
	}
	
	/**
	 * The message notification cache policy.
	 */
	public String cachePolicy() {
		return cachePolicy;
	}
}
