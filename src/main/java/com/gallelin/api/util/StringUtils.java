package com.gallelin.api.util;

import java.util.Collection;

/**
 * String helpers shared by the api and the core.
 */
public class StringUtils {

    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, so "  " is blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * A null collection gives an empty string.
     */
    public static String join(Collection<?> collection, String separator) {
        return collection == null ? "" : join(collection.toArray(), separator);
    }

    /**
     * A null array, such as a missing stack trace, gives an empty string.
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // Null elements appear as "null"; [a, null] joined with "," gives "a,null".
            builder.append(array[i]);
        }
        return builder.toString();
    }
}
