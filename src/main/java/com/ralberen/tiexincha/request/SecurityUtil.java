/*
 * Hex MD5 digests of strings; hash and sign give the same result as encrypt.
 */
package com.ralberen.tiexincha.request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

// one-way MD5 hex digests, for passwords (opaque to the server) and cache keys
public class SecurityUtil {

    public static String encrypt(String text) {
        return encrypt(text, false);
    }

    public static String encrypt(String text, boolean upperCase) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps a negative byte to 0..255, so -1 prints as "ff"; the 16 digest
                // bytes give 32 hex digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return upperCase ? builder.toString().toUpperCase(Locale.US) : builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String text) {
        return encrypt(text);
    }

    public static String sign(String text) {
        return encrypt(text);
    }
}
