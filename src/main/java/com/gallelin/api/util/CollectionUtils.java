/*
 * Reports whether any of the given keys is in the set; a null key array yields false.
 */
package com.gallelin.api.util;

import java.util.Set;

public class CollectionUtils {
    public static boolean inCollection(String[] keys, Set<String> set) {
        if (keys == null) return false;
        for (String key : keys) {
            if (set.contains(key)) return true;
        }
        return false;
    }
}
