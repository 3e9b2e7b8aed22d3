package com.ibm.mfp.admin.commands;

import java.lang.reflect.Method;

/**
 * Looks up enumeration values by name through reflection.
 */
public class EnumUtil {

    private EnumUtil() {
        /* prevent instantiation */
    }

    /**
     * @param s string to be looked up
     * @param enumClass enumeration type
     * @return corresponding enumeration value
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T enumValueLookup(String s, Class<T> enumClass) {
        try {
            Method valuesMethod = enumClass.getMethod("values");
            // values() is static, so the target passed to invoke is null.
            T[] enumValues = (T[]) valuesMethod.invoke(null);
            for (T x : enumValues) {
                if (x.name().equals(s))
                    return x;
            }
            // No match yields null, never an exception; callers must check for it.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param s string to be looked up
     * @param enumClass enumeration type
     * @return corresponding enumeration value
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T enumValueLookupIgnoreCase(String s, Class<T> enumClass) {
        try {
            Method valuesMethod = enumClass.getMethod("values");
            T[] enumValues = (T[]) valuesMethod.invoke(null);
            for (T x : enumValues) {
                // The first constant in declaration order wins if two names differ only in case.
                if (x.name().equalsIgnoreCase(s))
                    return x;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
