package com.ibm.mfp.push.server.notification.wns;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Represents a raw notification.
 */
public final class WNSRawMessage extends WNSMessage implements Serializable {
	private static final long serialVersionUID = -310062274918908847L;

	private final String payload;
	
	/**
	 * The builder that creates a raw message.
	 */
	public static final class Builder extends WNSMessage.Builder {
		private String payload;
		
		public Builder payload(String value) {
			this.payload = value;
			return this;
		}
		
		public WNSRawMessage build() {
			return new WNSRawMessage(this);
		}
	}

	private WNSRawMessage(Builder builder) {
		super(builder);
		payload = builder.payload;
	}
	
	/**
	 * Get WNS payload string.
	 * @return payload String
	 */
	public String payload(){
		return payload;
	}

	@Override
	public byte[] toMessage() {
		// Encoded as UTF-8. A null payload throws NullPointerException here;
		// WNSNotification only builds raw messages that have a payload.
		return payload.getBytes(StandardCharsets.UTF_8);
	}
}
