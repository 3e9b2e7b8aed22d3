/*
 * Represents a WNS toast notification and renders it as UTF-8 XML. The nested Builder collects
 * visual, audio, launch and duration, and the private constructor copies them into final fields.
 * toMessage() writes the toast start tag with its optional attributes, then the visual element and
 * the optional audio element, both through appendXml. The static helpers appendXml and utf8 are
 * package-visible and also serve WNSTileMessage.
 */
package com.ibm.mfp.push.server.notification.wns;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A toast notification: &lt;toast launch duration&gt; with the visual and audio given as JSON.
 */
public final class WNSToastMessage extends WNSMessage implements Serializable {

	private static final long serialVersionUID = -3371928140325187012L;

	private final JSONObject visual;
	private final String launch;
	private final String duration;
	private final JSONObject audio;

	public static final class Builder extends WNSMessage.Builder {
		private JSONObject visual;
		private String launch;
		private String duration;
		private JSONObject audio;

		public Builder visual(JSONObject visual) {
			this.visual = visual;
			return this;
		}

		/** The launch argument, already escaped for an XML attribute. */
		public Builder launch(String launch) {
			this.launch = launch;
			return this;
		}

		public Builder duration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder audio(JSONObject audio) {
			this.audio = audio;
			return this;
		}

		public WNSToastMessage build() {
			return new WNSToastMessage(this);
		}
	}

	private WNSToastMessage(Builder builder) {
		super(builder);
		visual = builder.visual;
		launch = builder.launch;
		duration = builder.duration;
		audio = builder.audio;
	}

	@Override
	public byte[] toMessage() {
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><toast");
		// A null launch or duration leaves that attribute out of the start tag.
		if (launch != null) {
			message.append(" launch=\"").append(launch).append("\"");
		}
		if (duration != null) {
			// The duration is escaped, so a value holding & or a quote cannot break the attribute.
			message.append(" duration=\"").append(StringEscapeUtils.escapeXml(duration)).append("\"");
		}
		message.append(">");
		appendXml("visual", visual, message);
		// Audio is optional, while the visual element is written on every call.
		if (audio != null) {
			appendXml("audio", audio, message);
		}
		message.append("</toast>");
		return utf8(message);
	}

	static byte[] utf8(StringBuilder message) {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// only rewrapped as unchecked.
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes a JSON object as an XML element: plain values become attributes, "content" the
	 * text, objects child elements and arrays one child element per item. For example
	 * {"binding":{"template":"ToastText01","text":[{"id":"1","content":"Hi"}]}} as visual gives
	 * &lt;visual&gt;&lt;binding template="ToastText01"&gt;&lt;text id="1"&gt;Hi&lt;/text&gt;&lt;/binding&gt;&lt;/visual&gt;.
	 */
	static void appendXml(String name, Object value, StringBuilder xml) {
		xml.append('<').append(name);
		// A value that is not a JSONObject becomes an element holding only escaped text, for
		// example each plain array item: items "a" and "b" under key text give
		// <text>a</text><text>b</text>.
		if (!(value instanceof JSONObject)) {
			xml.append('>').append(StringEscapeUtils.escapeXml(String.valueOf(value))).append("</").append(name).append('>');
			return;
		}
		JSONObject json = (JSONObject) value;
		// First pass: writes the attributes, which must all come before the > that closes the
		// start tag. Content and nested values are skipped here and handled after.
		for (Object o : json.entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			if (!"content".equals(e.getKey()) && !(e.getValue() instanceof JSONObject) && !(e.getValue() instanceof JSONArray)) {
				xml.append(' ').append(e.getKey()).append("=\"").append(StringEscapeUtils.escapeXml(String.valueOf(e.getValue()))).append('"');
			}
		}
		xml.append('>');
		// The content text is written before any child element, whatever the key order.
		if (json.get("content") != null) {
			xml.append(StringEscapeUtils.escapeXml(String.valueOf(json.get("content"))));
		}
		// Second pass: an object value recurses as one child element named by its key, and an
		// array value gives one element per item, each with the key as its name. Attribute and
		// child order follow the JSONObject's iteration order.
		for (Object o : json.entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			if (e.getValue() instanceof JSONObject) {
				appendXml(String.valueOf(e.getKey()), e.getValue(), xml);
			} else if (e.getValue() instanceof JSONArray) {
				for (Object item : (JSONArray) e.getValue()) {
					appendXml(String.valueOf(e.getKey()), item, xml);
				}
			}
		}
		xml.append("</").append(name).append('>');
	}
}
