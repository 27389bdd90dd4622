/*
 * Encodes text as UTF-8 bytes through one static method; the private constructor blocks instances.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

/**
 * Turns text into the bytes a frame carries (UTF-8).
 */
public final class ByteCodec {
    private ByteCodec() {
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
