/*
 * Builds a Windows Phone tile notification as XML. The Builder records each property under its wp
 * element name in an insertion-ordered map, and build copies that map into the message. toMessage
 * picks the template from which keys are present, writes one escaped element per entry in the
 * order first set, and returns the document as UTF-8 bytes. Setting the same property twice keeps
 * its first position but the last value, because re-putting a LinkedHashMap key does not move it.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A tile update. The template follows from the properties set: cycle images make a CycleTile,
 * icon images, wide contents or a background color an IconicTile, anything else a FlipTile.
 */
public final class MPNSTileMessage extends MPNSMessage implements Serializable {

	private static final long serialVersionUID = 4113457283094216795L;

	/**
	 * Builder of the tile message; each property becomes the wp: element of the same name.
	 */
	public static final class Builder extends WindowsMessage.Builder {
		/**
		 * Keys come only from the fixed names passed by the setters below, which is why toMessage
		 * writes them unescaped as element names.
		 */
		private final Map<String, String> elements = new LinkedHashMap<String, String>();
		private String id;

		private Builder set(String element, String value) {
			elements.put(element, value);
			return this;
		}

		public Builder id(String value) {
			id = value;
			return this;
		}

		/**
		 * Any int is written, so count(0) still emits <wp:Count>0</wp:Count>; only leaving out the
		 * call leaves Count out.
		 */
		public Builder count(int value) {
			return set("Count", String.valueOf(value));
		}

		public Builder title(String value) {
			return set("Title", value);
		}

		public Builder backgroundImage(String value) {
			return set("BackgroundImage", value);
		}

		public Builder smallBackgroundImage(String value) {
			return set("SmallBackgroundImage", value);
		}

		public Builder wideBackgroundImage(String value) {
			return set("WideBackgroundImage", value);
		}

		public Builder wideBackBackgroundImage(String value) {
			return set("WideBackBackgroundImage", value);
		}

		public Builder wideBackContent(String value) {
			return set("WideBackContent", value);
		}

		public Builder backBackgroundImage(String value) {
			return set("BackBackgroundImage", value);
		}

		public Builder backTitle(String value) {
			return set("BackTitle", value);
		}

		public Builder backContent(String value) {
			return set("BackContent", value);
		}

		public Builder smallIconImage(String value) {
			return set("SmallIconImage", value);
		}

		public Builder iconImage(String value) {
			return set("IconImage", value);
		}

		public Builder wideContent1(String value) {
			return set("WideContent1", value);
		}

		public Builder wideContent2(String value) {
			return set("WideContent2", value);
		}

		public Builder wideContent3(String value) {
			return set("WideContent3", value);
		}

		public Builder backgrounColor(String value) {
			return set("BackgroundColor", value);
		}

		public Builder cycleImage1(String value) {
			return set("CycleImage1", value);
		}

		public Builder cycleImage2(String value) {
			return set("CycleImage2", value);
		}

		public Builder cycleImage3(String value) {
			return set("CycleImage3", value);
		}

		public Builder cycleImage4(String value) {
			return set("CycleImage4", value);
		}

		public Builder cycleImage5(String value) {
			return set("CycleImage5", value);
		}

		public Builder cycleImage6(String value) {
			return set("CycleImage6", value);
		}

		public Builder cycleImage7(String value) {
			return set("CycleImage7", value);
		}

		public Builder cycleImage8(String value) {
			return set("CycleImage8", value);
		}

		public Builder cycleImage9(String value) {
			return set("CycleImage9", value);
		}

		public MPNSTileMessage build() {
			return new MPNSTileMessage(this);
		}
	}

	/**
	 * True when any tile property is given; a count below 0 means none.
	 */
	public static boolean isTileMessagePropertiesSet(String title, int count, String... properties) {
		// With title null and count -1, the result depends only on the varargs: all null or none
		// given returns false, and one non-null returns true. Count 0 alone already returns true.
		if (title != null || count >= 0) {
			return true;
		}
		for (String property : properties) {
			if (property != null) {
				return true;
			}
		}
		return false;
	}

	private final Map<String, String> elements;
	private final String id;

	private MPNSTileMessage(Builder builder) {
		super(builder);
		// Copying makes the message independent of later calls on the same builder.
		this.elements = new LinkedHashMap<String, String>(builder.elements);
		this.id = builder.id;
	}

	/**
	 * Cycle images are checked first in a separate pass, so cycleImage1 together with iconImage
	 * yields CycleTile, whichever was set first.
	 */
	private String template() {
		for (String element : elements.keySet()) {
			if (element.startsWith("CycleImage")) {
				return "CycleTile";
			}
		}
		for (String element : elements.keySet()) {
			// endsWith catches both IconImage and SmallIconImage. BackgroundImage and the back
			// properties match none of these, so a title plus backgroundImage gives FlipTile.
			if (element.endsWith("IconImage") || element.startsWith("WideContent") || element.equals("BackgroundColor")) {
				return "IconicTile";
			}
		}
		return "FlipTile";
	}

	@Override
	public byte[] toMessage() {
		StringBuilder message = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<wp:Notification xmlns:wp=\"WPNotification\" Version=\"2.0\"><wp:Tile");
		if (id != null) {
			// The id is escaped because it goes inside a double-quoted attribute.
			message.append(" Id=\"").append(StringEscapeUtils.escapeXml(id)).append("\"");
		}
		message.append(" Template=\"").append(template()).append("\">");
		for (Map.Entry<String, String> element : elements.entrySet()) {
			message.append("<wp:").append(element.getKey()).append(">")
					.append(StringEscapeUtils.escapeXml(element.getValue()))
					.append("</wp:").append(element.getKey()).append(">");
		}
		message.append("</wp:Tile></wp:Notification>");
		try {
			// UTF-8 is a charset every Java platform must support, so the catch only satisfies the
			// checked exception.
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public String toString() {
		return "TileMessage(" + (id == null ? "" : "id=" + id + ",") + elements + ")";
	}
}
