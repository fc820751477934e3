/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the digest through HexUtil.toHexString,
 * wrapping any failure in a RuntimeException.
 */
package com.netease.nrtc.base.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public final class Md5Util {
    public static String md5(String string) {
        // Null or whitespace-only input returns null; otherwise the untrimmed string is hashed, so
        // " a" and "a" give different digests.
        if (string == null || string.trim().length() <= 0) {
            return null;
        }
        try {
            byte[] bytes = string.getBytes("UTF-8");
            return digest(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static String digest(byte[] bytes) {
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            byte[] md5Digest = MD5.digest(bytes);
            String hexString = HexUtil.toHexString(md5Digest);
            return hexString;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
