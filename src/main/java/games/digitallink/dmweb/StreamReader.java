/*
 * Reads a whole stream into memory but throws once the running total exceeds maxBytes. readUtf8
 * decodes the result as UTF-8.
 */
package games.digitallink.dmweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Small bounded stream reader that rejects input larger than a given limit. */
public final class StreamReader {
    private static final int BUFFER_SIZE = 8192;

    private StreamReader() {}

    public static byte[] readBytes(InputStream stream, int maxBytes) throws IOException {
        // A null stream yields an empty array. Otherwise maxBytes must be positive.
        if (stream == null) return new byte[0];
        if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        final ByteArrayOutputStream output =
                new ByteArrayOutputStream(Math.min(BUFFER_SIZE, maxBytes));
        final byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        while (true) {
            final int read = stream.read(buffer);
            if (read == -1) break;
            total += read;
            // The check runs before writing, so the buffer never holds more than maxBytes. With a
            // limit of 10, chunks of 8 and 8 reach 16 and throw.
            if (total > maxBytes) {
                throw new IOException("Input exceeds " + maxBytes + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static String readUtf8(InputStream stream, int maxBytes) throws IOException {
        return new String(readBytes(stream, maxBytes), StandardCharsets.UTF_8);
    }
}
