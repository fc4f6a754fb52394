package com.gallelin.core.util;

/**
 * STAND-IN: module classes under com.gallelin.module. ship encrypted so that a reader can't see
 * them. This project does not decode them: decrypt always returns null, so DecryptingClassLoader
 * defines no such class, as its comment allows. Modules outside that package load as usual.
 */
public class AesDecryptor {

    /**
     * Returns null for every input; neither argument is read.
     */
    public static byte[] decrypt(byte[] encrypted, String key) {
        return null;
    }
}
