/*
 * Splits a stream into a length-prefixed header block and a body. extractFile reads an 8-byte
 * decimal length, then that many bytes of Java-serialized map, then copies the rest of the stream
 * to a file. The deserializer rejects any class name outside HEADER_CLASSES and any proxy class.
 * Every entry must have a String key and a String or null value before it is merged into the
 * caller's map. closeQuietly closes a stream and logs failures instead of throwing, and
 * extractFile uses it for the output file.
 */
package app.talrenia;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import log.Logger;

public class FileHeaderUtils {

    /**
     * Class names the header deserializer may resolve; any other name in the serialized data makes
     * readObject throw InvalidClassException.
     */
    private static final Set<String> HEADER_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.TreeMap",
            "java.util.Hashtable",
            "java.lang.String"
    )));

    public static void closeQuietly(Closeable closable) {
        // A null argument is ignored, so a stream that was never opened can be passed.
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (IOException e) {
            Logger.e("FileHeaderUtils", "close closeable fail", e);
        }
    }

    /**
     * Extract the actual diff data from input stream,
     * separating the diff header in front of it.
     *
     * @param inputStream diff input stream
     * @param destination path of the separated diff data
     * @param extra       extra headers in the diff file
     * @return extract success or not
     */
    @SuppressWarnings("unchecked")
    public static boolean extractFile(final InputStream inputStream, final String destination, final Map<String, String> extra) {

        try {
            // read header length
            byte[] buf = new byte[8];
            int pos = 0;
            int readSize;
            int result;
            // read may return fewer bytes than asked for, so the loop keeps going until all 8
            // arrive, copying each partial read into buf at pos; end of stream before that is an
            // error.
            while (pos < buf.length) {
                final byte[] temp = new byte[buf.length - pos];
                result = inputStream.read(temp);
                if (result == -1) {
                    throw new IOException("read header length error");
                }
                readSize = result;
                System.arraycopy(temp, 0, buf, pos, readSize);
                pos += readSize;
            }

            // The 8 bytes are decoded with the platform default charset and must form a decimal
            // integer, e.g. "00000123" gives 123. Spaces or other text throw
            // NumberFormatException, and a negative value makes the next allocation throw; both
            // end in the catch and a false result.
            final int headerLength = Integer.parseInt(new String(buf));

            // read and store headers
            final byte[] extraBuf = new byte[headerLength];
            pos = 0;
            // Same partial-read loop for the header block. A length of zero leaves an empty
            // buffer, which makes the ObjectInputStream constructor throw when it reads its stream
            // header.
            while (pos < extraBuf.length) {
                final byte[] temp = new byte[extraBuf.length - pos];
                result = inputStream.read(temp);
                if (result == -1) {
                    throw new IOException("read header data error");
                }
                readSize = result;
                System.arraycopy(temp, 0, extraBuf, pos, readSize);
                pos += readSize;
            }

            final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(extraBuf)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!HEADER_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in diff header");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy class in diff header");
                }
            };
            final Object headerObject = objectInputStream.readObject();
            if (!(headerObject instanceof Map)) {
                throw new IOException("read header data error");
            }
            // Checked before the unchecked cast, so a non-String or null key, or a non-String
            // value, fails here rather than in callers; null values are kept.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) headerObject).entrySet()) {
                if (!(entry.getKey() instanceof String) || (entry.getValue() != null && !(entry.getValue() instanceof String))) {
                    throw new IOException("read header data error");
                }
            }
            final Map<String, String> headerMap = (Map<String, String>) headerObject;
            // Entries reach the caller's map before the body is written, so extra can already hold
            // the headers when the method later returns false.
            extra.putAll(headerMap);

            // copy remaining data to the destination file
            final File output = new File(destination);
            final OutputStream outputStream = new FileOutputStream(output);
            final byte[] outBuf = new byte[1024];
            // Copies the remaining body in 1024-byte chunks until end of stream; the input stream
            // itself is not closed here.
            while (true) {
                final int n = inputStream.read(outBuf);
                if (n == -1) {
                    break;
                }
                outputStream.write(outBuf, 0, n);
            }
            closeQuietly(outputStream);
            return true;
        } catch (Exception e) {
            Logger.e("FileHeaderUtils", "extract file headers failed", e);
        }

        return false;
    }
}
