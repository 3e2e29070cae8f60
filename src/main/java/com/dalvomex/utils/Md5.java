/*
 * Computes MD5 digests: both encode methods get a fresh MessageDigest, feed it the bytes, and
 * format the 16-byte result as 32 lower-case hex characters.
 */
package com.dalvomex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Lower-case hex MD5 of a string or of a whole stream. */
public final class Md5 {

    private Md5() {
    }

    /** A null text has no digest: the empty string. */
    public static String encode(String text) {
        if (text == null) return "";
        MessageDigest digest = newDigest();
        return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encode(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream in 8 KB chunks; the stream is left open for the caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps a negative byte positive: -1 becomes 255 and prints as ff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
