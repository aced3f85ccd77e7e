/*
 * Stream helpers: routines that copy an input stream to an output stream in buffered chunks and
 * return the byte count, plus quiet closing and null-tolerant writing. copyCapped and copyLarge
 * both reach copyBuffer through copyBufferSize with a 4096-byte buffer. None of these methods
 * closes the streams it is given.
 */
package app.io2;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {

    /**
     * The system separator character.
     */
    public static final char separatorChar = File.separatorChar;

    /**
     * The system line separator string.
     */
    public static final String LINE_SEPARATOR;

    static {
        String lineSeparator;
        // The line separator is found by printing an empty line into an in-memory writer and
        // reading back what PrintWriter wrote.
        try (StringBuilderWriter buf = new StringBuilderWriter(4); PrintWriter out = new PrintWriter(buf)) {
            out.println();
            lineSeparator = buf.toString();
        }
        LINE_SEPARATOR = lineSeparator;
    }

    public static long copyBuffer(final InputStream input, final OutputStream output, final byte[] buffer)
        throws IOException {
        long count = 0;
        int n;
        // Reads until end of stream and writes exactly the bytes read each time. The long count
        // lets totals go past Integer.MAX_VALUE.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    // 文件大小超了Integer.MAX_VALUE 返回-1
    public static int copyCapped(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        // The whole stream is still copied; only the returned count becomes -1 when it exceeds
        // Integer.MAX_VALUE.
        return count > Integer.MAX_VALUE ? -1 : (int)count;
    }

    public static long copyBufferSize(InputStream input, OutputStream output, int size) throws IOException {
        byte[] buffer = new byte[size];
        return copyBuffer(input, output, buffer);
    }

    public static long copyLarge(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyBufferSize(inputStream, outputStream, DEFAULT_BUFFER_SIZE);
    }

    /**
     * The default buffer size ({@value}) to use for
     * {@link #copyLarge(InputStream, OutputStream)}
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Closes the closeable, ignoring null and any IOException.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void writeIfNotNull(byte[] data, OutputStream output) throws IOException {
        if (data != null) {
            output.write(data);
        }
    }


}
