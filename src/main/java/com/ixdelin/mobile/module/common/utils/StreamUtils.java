package com.ixdelin.mobile.module.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    /** Reads the stream to its end as UTF-8 text and closes it; null when reading fails. */
    public static String readToString(InputStream in) {
        // try-with-resources closes the stream on every path, failures included.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole stream is held in memory. Malformed UTF-8 bytes become replacement
            // characters.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
