package com.ralsalor.common.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the message catalogs: gives each public static {@link MessageId} field of a catalog
 * class and of its nested classes the id of the bundle entry with the field's name. The texts
 * are read later through a {@link MessageFormatter} of the catalog's bundle.
 */
public abstract class MessageCatalog {

	protected MessageCatalog() {
	}

	/**
	 * Assigns the MessageId fields of the given catalog class and of its nested classes.
	 * 
	 * @param bundleName
	 *            the base name of the bundle the ids belong to
	 * @param catalogClass
	 *            the catalog class
	 * @return the number of fields assigned
	 */
	protected static int initializeMessages(String bundleName, Class<?> catalogClass) {
		int count = assign(bundleName, catalogClass);
		for (Class<?> nested : catalogClass.getDeclaredClasses()) {
			count += assign(bundleName, nested);
		}
		return count;
	}

	private static int assign(String bundleName, Class<?> clazz) {
		int count = 0;
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (field.getType() != MessageId.class || !Modifier.isStatic(mod) || !Modifier.isPublic(mod) || Modifier.isFinal(mod))
				continue;
			try {
				field.set(null, new MessageId(clazz.getClassLoader(), bundleName, field.getName(), null));
				count++;
			} catch (IllegalAccessException e) {
				// public fields are always accessible
			}
		}
		return count;
	}
}
