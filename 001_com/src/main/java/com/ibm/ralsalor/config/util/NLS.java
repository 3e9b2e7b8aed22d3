package com.ibm.ralsalor.config.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message accessor classes: fills their public static String fields with the
 * texts of a properties bundle, matching each field by its name.
 */
public abstract class NLS {

    protected NLS() {
    }

    /**
     * Assign each public static non-final String field of the given class the text of the
     * bundle entry with the same name. A field without an entry gets a text naming the key.
     *
     * @param bundleName the base name of the properties bundle
     * @param clazz the class holding the fields
     */
    protected static void initializeMessages(String bundleName, Class<?> clazz) {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), clazz.getClassLoader());
        } catch (MissingResourceException e) {
            bundle = null;
        }
        for (Field field : clazz.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (field.getType() != String.class || !Modifier.isStatic(mod) || !Modifier.isPublic(mod) || Modifier.isFinal(mod))
                continue;
            String text;
            if (bundle != null && bundle.containsKey(field.getName()))
                text = bundle.getString(field.getName());
            else
                text = "Missing message: " + field.getName() + " in: " + bundleName; //$NON-NLS-1$ //$NON-NLS-2$
            try {
                field.set(null, text);
            } catch (IllegalAccessException e) {
                // public fields are always accessible
            }
        }
    }
}
