package com.gallelin.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of strings, UTF-8 encoded; a null string is digested as empty.
 */
public class Md5Utils {

    public static byte[] md5Bytes(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Every Java platform must provide MD5, so the catch below is not expected to run.
            return digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5Hex(String text) {
        StringBuilder builder = new StringBuilder(32);
        for (byte b : md5Bytes(text)) {
            // The mask makes each byte 0..255, two hex digits: -1 prints as ff; the result is
            // always 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
