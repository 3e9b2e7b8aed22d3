/*
 * Builds a WNS badge notification: the builder collects a badge value and an optional version on
 * top of the shared WNS fields, and toMessage renders them as a UTF-8 XML badge element.
 */
package com.ibm.mfp.push.server.notification.wns;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Represents a badge notification.
 */
public final class WNSBadgeMessage extends WNSMessage implements Serializable {
	private static final long serialVersionUID = 7296634609674303508L;

	private final String value;
	
	private final int version;

	/**
	 * The builder that creates badge message.
	 */
	public static final class Builder extends WNSMessage.Builder {
		private String value;
		
		private int version;
		
		public Builder value(String value) {
			this.value = value;
			return this;
		}
		
		public Builder version(int version) {
			this.version = version;
			return this;
		}
		
		public WNSBadgeMessage build() {
			return new WNSBadgeMessage(this);
		}
	}

	private WNSBadgeMessage(Builder builder) {
		super(builder);
		value = builder.value;
		version = builder.version;
	}
	
	@Override
	public byte[] toMessage() {
		// With no value there is no badge body, so callers get null instead of bytes.
		if (value == null) {
			return null;
		}
		
		StringBuilder message = new StringBuilder();

		message.append("<?xml version=\"1.0\" encoding=\"utf-8\"?> <badge ");
		
		if (value != null) {
			message.append("value = \"" + StringEscapeUtils.escapeXml(value) + "\" ");
		}

		// Zero means unset, so the attribute is left out. With value "5" and version 2, the body
		// after the XML declaration is <badge value = "5" version = "2" />.
		if (version != 0) {
			message.append("version = \"" + version + "\" ");
		}
		
		message.append("/>");

		try {
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this path is not expected to run.
			throw new RuntimeException(e);
		}
	}
}
