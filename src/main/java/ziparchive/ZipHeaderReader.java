package ziparchive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive entry by entry: readHeader moves to the next entry, and reads then give
 * that entry's uncompressed data.
 */
public class ZipHeaderReader extends ZipInputStream {

    public ZipHeaderReader(InputStream in) {
        super(in);
    }

    /**
     * The next entry's header, or null at the end of the archive.
     */
    public ZipHeader readHeader() throws IOException {
        ZipEntry entry = getNextEntry();
        return entry == null ? null : new ZipHeader(entry);
    }
}
