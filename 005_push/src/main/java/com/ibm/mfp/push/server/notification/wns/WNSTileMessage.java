/*
 * Represents a WNS tile notification built through its nested Builder, whose visual JSON and tag
 * are copied into final fields when build() runs. toMessage() renders the visual inside a tile
 * element and encodes it as UTF-8, using the package-visible XML and encoding helpers of
 * WNSToastMessage. The tag stays out of the body and is read only through getTag().
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * A tile notification: &lt;tile&gt; with the visual given as JSON; the tag is sent as a header.
 */
public final class WNSTileMessage extends WNSMessage implements Serializable {

	private static final long serialVersionUID = 5824177349820519034L;

	private final JSONObject visual;
	private final String tag;

	public static final class Builder extends WNSMessage.Builder {
		private JSONObject visual;
		private String tag;

		public Builder visual(JSONObject visual) {
			this.visual = visual;
			return this;
		}

		public Builder tag(String tag) {
			this.tag = tag;
			return this;
		}

		public WNSTileMessage build() {
			return new WNSTileMessage(this);
		}
	}

	/**
	 * Private, so instances come only from Builder.build(); super(builder) hands the same builder
	 * to WNSMessage.
	 */
	private WNSTileMessage(Builder builder) {
		super(builder);
		visual = builder.visual;
		tag = builder.tag;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public byte[] toMessage() {
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><tile>");
		WNSToastMessage.appendXml("visual", visual, message);
		message.append("</tile>");
		return WNSToastMessage.utf8(message);
	}
}
