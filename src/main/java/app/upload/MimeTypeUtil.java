/*
 * Both public methods end in sniff. The file path fills a buffer of up to twelve bytes, and the
 * byte path only caps the length at twelve. sniff then tests the signatures in a fixed order and
 * reads only bytes below the length it is given, so short content can still match a shorter
 * signature.
 */
package app.upload;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.io2.IoUtils;

/**
 * Image MIME type from the first bytes of the content (JPEG, PNG, GIF, WebP, BMP); the given
 * default when the content is missing or not one of those.
 */
final class MimeTypeUtil {

    /**
     * Twelve is the longest signature tested: the WebP check reads up to index 11, so no test
     * needs more bytes than this.
     */
    private static final int HEADER_SIZE = 12;

    private MimeTypeUtil() {
    }

    static String getMimeTypeFromFile(@Nullable File file, String defaultType) {
        if (file == null || !file.isFile()) {
            return defaultType;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] header = new byte[HEADER_SIZE];
            int read = 0;
            // A single read may return fewer bytes than asked, so it keeps filling until twelve
            // bytes are in or the stream ends (n < 0). A 5-byte file gives read = 5 and is still
            // sniffed.
            while (read < HEADER_SIZE) {
                int n = in.read(header, read, HEADER_SIZE - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return sniff(header, read, defaultType);
        } catch (IOException e) {
            // A file that cannot be opened or read gives the default type, the same as unknown
            // content.
            return defaultType;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    static String getMimeTypeFromBytes(@Nullable byte[] bytes, String defaultType) {
        if (bytes == null) {
            return defaultType;
        }
        // A short array passes its own length. For example, the two bytes "BM" give length 2, so
        // only the BMP test can match.
        return sniff(bytes, Math.min(bytes.length, HEADER_SIZE), defaultType);
    }

    private static String sniff(byte[] b, int length, String defaultType) {
        // & 0xFF turns the signed byte into 0..255 so it can be compared with values above 0x7F,
        // such as 0xFF and 0xD8.
        if (length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        if (length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                && b[4] == 0x0D && b[5] == 0x0A && b[6] == 0x1A && b[7] == 0x0A) {
            return "image/png";
        }
        if (length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "image/gif";
        }
        if (length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        if (length >= 2 && b[0] == 'B' && b[1] == 'M') {
            return "image/bmp";
        }
        return defaultType;
    }
}
