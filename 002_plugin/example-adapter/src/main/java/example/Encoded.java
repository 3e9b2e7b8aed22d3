package example;

import org.apache.commons.codec.binary.Base64;

/** Called from the adapter's JavaScript: the greeting in Base64. */
public class Encoded {

	public static String of(String greeting) {
		return Base64.encodeBase64String(greeting.getBytes());
	}
}
