/*
 * Computes a file's MD5 digest as an uppercase hex string by streaming the file in 1 KB chunks.
 * Any failure, such as a missing file, is printed and returns null instead of a hash.
 */
package upgrade.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileMd5Util {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two hex digits, high nibble first; for example, 0x3C gives '3'
            // then 'C'. Masking keeps negative bytes from sign-extending into an out-of-range
            // index.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static final String getFileMd5(File file) {

        MessageDigest md5 = null;
        FileInputStream in = null;
        String fileMD5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of file, which ends the loop; each chunk updates the digest
            // with only the bytes actually read.
            while ((len = in.read(buf)) > 0) {
                md5.update(buf, 0, len);
            }
            // The 16-byte digest yields 32 hex characters.
            fileMD5 = toHexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when reading throws.
            try {
                if (null != in)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileMD5;
    }
}
