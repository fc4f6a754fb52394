package com.gallelin.core.util;

import java.util.Collection;
import java.util.HashSet;

/**
 * Holds MD5 hex digests; contains() digests its argument before looking it up, so the plain values
 * never have to be kept.
 */
public class HashedStringSet extends HashSet<String> {

    public HashedStringSet(Collection<String> md5Hexes) {
        // Entries are stored as given, as are add and remove arguments; only contains digests.
        super(md5Hexes);
    }

    @Override
    public boolean contains(Object o) {
        // contains("abc") looks up md5Hex("abc"); a non-string gives false.
        return o instanceof String && super.contains(Md5Utils.md5Hex((String) o));
    }
}
