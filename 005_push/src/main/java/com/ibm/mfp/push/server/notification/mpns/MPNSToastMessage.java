package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * The Toast message is simply a text notification on top of the screen. <br />
 * The Toast message supports 3 fields:
 * <ul>
 * <li><code>text1</code> (title)
 * <li><code>text2</code> (message)
 * <li><code>param</code> (page name and params in the application that will be launched when the user taps the
 * message). e.g "/page.xaml?id=fish"
 * </ul>
 * </p>
 * 
 * <p>
 * Only one field is required, multiple fields can be set.
 * </p>
 *
 */
public final class MPNSToastMessage extends MPNSMessage implements Serializable {

	/**
	 * <p>
	 * Builder class for building the MPNS Toast message.
	 * </p>
	 * 
	 */
	public static final class Builder extends WindowsMessage.Builder {

		private String text1;
		private String text2;
		private String param;
		private String alias;
		private String tag;

		/**
		 * <p>
		 * Set the title of the message.
		 * </p>
		 * 
		 * @param value
		 *            the title.
		 * @return the builder object itself for chaining calls.
		 */
		public Builder text1(String value) {
			text1 = value;
			return this;
		}

		/**
		 * <p>
		 * Set the main body of the message.
		 * </p>
		 * 
		 * @param value
		 *            the message.
		 * @return the builder object itself for chaining calls.
		 */
		public Builder text2(String value) {
			text2 = value;
			return this;
		}

		/**
		 * <p>
		 * Set the param of the message. <br />
		 * This parameter will be passed to the page when launched.
		 * </p>
		 * 
		 * @param value
		 *            the param.
		 * @return the builder object itself for chaining calls.
		 */
		public Builder param(String value) {
			param = value;
			return this;
		}

		/**
		 * <p>
		 * Set the alias of the message.
		 * </p>
		 * 
		 * @param value
		 *            the alias
		 * @return the builder object itself for chaining calls.
		 */
		public Builder alias(String value) {
			alias = value;
			return this;
		}

		/**
		 * <p>
		 * Set the tag of the message.
		 * </p>
		 * 
		 * @param value
		 *            the tag
		 * @return the builder object itself for chaining calls.
		 */
		public Builder tag(String value) {
			tag = value;
			return this;
		}

		/**
		 * <p>
		 * Build the toast message.
		 * </p>
		 * 
		 * @return the MPNS Toast message.
		 */
		public MPNSToastMessage build() {
			return new MPNSToastMessage(this);
		}

	}

	// serial id
	private static final long serialVersionUID = -1924633478491615568L;
	private static final String PARAM_TEXT1 = "text1";
	private static final String PARAM_TEXT2 = "text2";
	private static final String PARAM_PARAM = "param";
	
	private final String text1;
	private final String text2;
	private final String param;
	private final String alias;
	private final String tag;

	/**
	 * Copies every builder field, so later changes to the builder do not alter a message that is
	 * already built.
	 */
	private MPNSToastMessage(Builder builder) {
		
		super(builder);

		this.text1 = builder.text1;
		this.text2 = builder.text2;
		this.param = builder.param;
		this.alias = builder.alias;
		this.tag = builder.tag;
	}

	/**
	 * <p>
	 * Gets the title of the message
	 * </p>
	 * 
	 * @return the title.
	 */
	public String text1() {
		return text1;
	}

	/**
	 * <p>
	 * Gets the body of the message.
	 * </p>
	 * 
	 * @return the body.
	 */
	public String text2() {
		return text2;
	}

	/**
	 * <p>
	 * Gets the param of the message.
	 * </p>
	 * 
	 * @return the param.
	 */
	public String param() {
		return param;
	}

	/**
	 * <p>
	 * Gets the alias of the message.
	 * </p>
	 * 
	 * @return the alias
	 */
	public String alias() {
		return alias;
	}

	/**
	 * <p>
	 * Gets the tag of the message.
	 * </p>
	 * 
	 * @return the tag
	 */
	public String tag() {
		return tag;
	}

	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder("ToastMessage(");

		// Only text1, text2 and param are printed; alias and tag never appear. The guard also
		// ensures the trailing-comma delete below runs only after at least one field appended a
		// comma, so it never removes the '('. Example: text1="Hi" and text2="Yo" give
		// "ToastMessage(text1=Hi,text2=Yo)".
		if (!(this.text1 == null && this.text2 == null && this.param == null)) {

			if (this.text1 != null) {
				toString.append(PARAM_TEXT1).append("=").append(this.text1)
						.append(",");
			}
			if (this.text2 != null) {
				toString.append(PARAM_TEXT2).append("=").append(this.text2)
						.append(",");
			}
			if (this.param != null) {
				toString.append(PARAM_PARAM).append("=").append(this.param)
						.append(",");
			}

			// remove the last ','
			toString.delete(toString.length() - 1, toString.length());

		}

		toString.append(")");

		return toString.toString();
	}
	
	@Override
	public JSONObject toJson() {
		return null;
	}
	
	@Override
	public byte[] toMessage() {
		
		StringBuilder actualMessage = null;

		// When text1, text2 and param are all null, no payload is built and null is returned, even
		// if alias or tag is set.
		if (this.text1 == null && this.text2 == null && this.param == null) {
			return null;
		}

		// The declaration announces utf-8, so the bytes returned below must be encoded as UTF-8 to
		// match.
		actualMessage = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<wp:Notification xmlns:wp=\"WPNotification\">" + "<wp:Toast>");

		if (this.text1 != null) {
			actualMessage.append("<wp:Text1>" + escapeXml(this.text1) + "</wp:Text1>");
		}

		if (this.text2 != null) {
			actualMessage.append("<wp:Text2>" + escapeXml(this.text2) + "</wp:Text2>");
		}

		if (this.param != null) {
			actualMessage.append("<wp:Param>" + escapeXml(this.param) + "</wp:Param>");
		}
		
		// alias and tag are written without the wp prefix, so they are not in the WPNotification
		// namespace.
		if(this.alias != null) {
			actualMessage.append("<alias>"+escapeXml(this.alias)+"</alias>");
		}
		
		if(this.tag != null) {
			actualMessage.append("<tag>"+escapeXml(this.tag)+"</tag>");
		}

		actualMessage.append("</wp:Toast> " + "</wp:Notification>");

		try {
			// Every JVM supports UTF-8, so the catch is not expected to run; it only turns the
			// checked exception into an unchecked one.
			return actualMessage.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Replaces the five XML predefined entities in one pass, so field text cannot open or close
	 * elements. Example: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". The value must not be
	 * null; callers pass only fields they have already checked.
	 */
	private static String escapeXml(String value) {
		// Escaping only makes the string longer, so the input length is a lower bound for the
		// capacity.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
