/*
 * Hashes a string to lowercase hex. The string is encoded as UTF-8, digested by a MessageDigest
 * that is fetched anew on every call (MD5 or "SHA"), and each digest byte becomes two hex
 * characters. A null string passes through getBytesUnchecked as null.
 */
package com.evberia.plugin.cardreader.strategy.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MDUtils {

    /**
     * Indexed by a 4-bit value from 0 to 15, so each nibble maps to exactly one lowercase hex
     * character.
     */
    private static final char[] DIGITS_LOWER = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5(String data) {
        char[] result = encodeHex(getMd5Digest().digest(getBytesUtf8(data)));
        return new String(result);
    }

    public static String sha(String data) {
        char[] result = encodeHex(getShaDigest().digest(getBytesUtf8(data)));
        return new String(result);
    }

    private static char[] encodeHex(byte[] data) {
        int l = data.length;
        // Two characters per byte, so a 16-byte MD5 digest gives 32 characters.
        char[] out = new char[l << 1];
        int i = 0;

        for(int j = 0; i < l; ++i) {
            // The mask also drops the sign bits that a negative byte gets when widened to int. For
            // example, byte 0xA7 (-89) gives (0xF0 & 0xA7) >>> 4 = 10 for 'a', then 0x0F & 0xA7 =
            // 7 for '7'.
            out[j++] = DIGITS_LOWER[(240 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[15 & data[i]];
        }

        return out;
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes an unchecked one that keeps only the message, so
            // callers need no throws clause.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static MessageDigest getMd5Digest() {
        return getDigest("MD5");
    }

    private static MessageDigest getShaDigest() {
        return getDigest("SHA");
    }

    private static byte[] getBytesUtf8(String string) {
        return getBytesUnchecked(string, "UTF-8");
    }

    private static byte[] getBytesUnchecked(String string, String charsetName) {
        if (string == null) {
            return null;
        } else {
            try {
                return string.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(charsetName, e);
            }
        }
    }
}
