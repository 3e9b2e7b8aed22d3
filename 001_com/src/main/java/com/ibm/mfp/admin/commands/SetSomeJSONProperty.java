/*
 * Edits a Gson JSON tree at a dotted property path, and converts trees to and from text, for
 * subclasses that read, change and write back a configuration. splitPropertyName turns the path
 * into string keys and integer indices. convertValueToJSON turns the new value into an integer or
 * string primitive, or into null meaning delete. addPropertyValue walks the tree with both,
 * creating missing containers along the way. convertStringToJSON and convertJSONToString share one
 * Gson instance; TakeLock also uses convertJSONToString to build its request body.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ibm.mfp.admin.restclient.ActionInterface;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Abstract superclass for use by commands that change a property in a JSON object.
 *
 */
public abstract class SetSomeJSONProperty extends ActionInterface {

	/**
	 * A segment whose first character is a digit must be a whole int: "3" becomes Integer 3, while
	 * "3a" or a value past Integer.MAX_VALUE throws IllegalArgumentException. Segments starting
	 * with anything else, such as "a3", stay strings. charAt(0) cannot fail because
	 * splitPropertyName never passes an empty segment.
	 */
	private static Object analyzePart(String part) {
		if(part.charAt(0) >= '0' && part.charAt(0) <= '9') {
			try {
				return new Integer(Integer.parseInt(part));
			} catch(Exception e) {
				throw new IllegalArgumentException(MessageFormat.format("Property name is invalid because the part ''{0}'' is not an integer.", part));
			}
		}
		return part;
	}
	
	/**
	 * Splits on each period and rejects empty segments at the start, middle or end:
	 * "servers.2.name" gives {"servers", 2, "name"}, while ".a", "a..b" and "a." each throw with
	 * their own message.
	 */
	private static Object[] splitPropertyName(String property) {
		if(property.length() == 0)
			throw new IllegalArgumentException("Property name is invalid because it is empty.");
		ArrayList<Object> parts = new ArrayList<Object>();
		int i = 0;
		while(true) {
			int j = property.indexOf('.', i);
			if(j < 0)
				break;
			if(j == i) {
				if(i == 0)
					throw new IllegalArgumentException("Property name is invalid because it starts with a period.");
				else
					throw new IllegalArgumentException("Property name is invalid because it contains two consecutive periods.");
			}
			parts.add(analyzePart(property.substring(i, j)));
			i = j + 1;
		}
		if(i == property.length())
			throw new IllegalArgumentException("Property name is invalid because it ends with a period.");
		parts.add(analyzePart(property.substring(i)));
		return parts.toArray(new Object[parts.size()]);
	}

	private static JsonElement convertValueToJSON(String value) {
		if(value.equals(""))
			// This means simply delete whatever property is there, if any
			return null;
		// The round-trip check keeps only canonical integers: "42" becomes the number 42, but
		// "042" and "+5" parse to a number that prints differently, so they stay strings, as does
		// "abc" after its NumberFormatException.
		try {
			int v = Integer.parseInt(value);
			if(value.equals(Integer.toString(v)))
				return new JsonPrimitive(new Integer(v));
		} catch(Exception e) {
			// Do nothing here--we'll treat the string as a String
		}
		return new JsonPrimitive(value);
	}
	
	/**
	 * Returns true when the tree changed, and false when a delete found nothing to remove; a
	 * delete never creates containers. An index past the end, or a key or index applied to the
	 * wrong kind of element, throws RuntimeException.
	 */
	protected static boolean addPropertyValue(JsonObject config, String property, String valueString) {
		Object[] parts = splitPropertyName(property);
		JsonElement value = convertValueToJSON(valueString);

			int i = 0;
			JsonElement subtree = config;
			String prop;
			while(true) {
				// i is advanced here, so below this point parts[i] is the next segment; it decides
				// whether a missing container is created as an array (next segment is an integer)
				// or as an object.
				Object part = parts[i++];
				boolean lastPart = i == parts.length;
				if(part instanceof Integer) {
					int index = ((Integer)part).intValue();
					if(subtree instanceof JsonArray) {
						// An index equal to size is allowed and means append; anything larger
						// throws, so arrays grow one element at a time. For example, size 2
						// accepts 0, 1 or 2.
						if(index > ((JsonArray)subtree).size())
							throw new RuntimeException(MessageFormat.format(
																		"Index {0} is out of range. Maximum allowed index is {1}.",
																		index,
																		((JsonArray)subtree).size()));
						if(lastPart) {
							if(value != null) {
								if(index == ((JsonArray)subtree).size())
									((JsonArray)subtree).add(value);
								else
									((JsonArray)subtree).set(index, value);
								return true;
							} else {
								// Removing shifts later elements down, so deleting index 0 of [a,
								// b] leaves [b].
								if(index < ((JsonArray)subtree).size()) {
									((JsonArray)subtree).remove(index);
									return true;
								} else
									return false;
							}
						} else {
							JsonElement insert;
							if(value != null) {
								if(index == ((JsonArray)subtree).size()) {
									insert = parts[i] instanceof Integer ? new JsonArray() : new JsonObject();
									((JsonArray)subtree).add(insert);
								} else if(((JsonArray)subtree).get(index) == null) {
									insert = parts[i] instanceof Integer ? new JsonArray() : new JsonObject();
									((JsonArray)subtree).set(index, insert);
								}
							} else {
								// A delete through a missing element stops here instead of
								// building the path.
								if(index == ((JsonArray)subtree).size() || ((JsonArray)subtree).get(index) == null)
									return false;
							}
							subtree = ((JsonArray)subtree).get(index);
						}
					} else
						throw new RuntimeException(MessageFormat.format("Index {0} cannot be applied to JSON object that is not an array.", index));
				} else {
					prop = (String)part;
					if(subtree instanceof JsonObject) {
						if(lastPart) {
							if(value != null)
								// Add property to object. If property already exists, this action will replace old value.
								((JsonObject)subtree).add(prop, value);
							else
								return ((JsonObject)subtree).remove(prop) != null;
							return true;
						} else {
							if(value != null) {
								// Only absent keys get a new container; an existing value, even a
								// primitive, is kept and then fails on the next step.
								if(!((JsonObject)subtree).has(prop)) {
									JsonElement insert = parts[i] instanceof Integer ? new JsonArray() : new JsonObject();
									((JsonObject)subtree).add(prop, insert);
								}
							} else {
								if(!((JsonObject)subtree).has(prop))
									return false;
							}
							subtree = ((JsonObject)subtree).get(prop);
						}
					} else {
						if(subtree instanceof JsonArray)
							throw new RuntimeException(MessageFormat.format("Property ''{0}'' cannot be applied to a JSON array.", prop));
						else
							throw new RuntimeException(MessageFormat.format("Property ''{0}'' cannot be applied to a primitive JSON object.", prop));
					}
				}
			}
	}

	/**
	 * HTML escaping is off, so characters such as <, > and & are written literally rather than as
	 * Unicode escapes when the configuration is sent back.
	 */
	private final static Gson gson = new GsonBuilder()
	.disableHtmlEscaping()
	.create();

	/**
	 * Malformed text makes Gson throw an unchecked exception.
	 */
	protected static JsonElement convertStringToJSON(String configString) {
		return new JsonParser().parse(configString);
	}

	protected static String convertJSONToString(JsonElement config) {
		return gson.toJson(config);
	}
}
