package ziparchive;

import java.util.Objects;
import java.util.zip.ZipEntry;

/**
 * The local header of one zip entry.
 */
public class ZipHeader extends ZipEntry {

    public ZipHeader(ZipEntry entry) {
        super(entry);
    }

    /**
     * Same name, sizes and checksum.
     */
    public boolean isSameAs(ZipHeader other) {
        return other != null
                && Objects.equals(getName(), other.getName())
                && getSize() == other.getSize()
                && getCompressedSize() == other.getCompressedSize()
                && getCrc() == other.getCrc();
    }
}
