/*
 * Extracts a font's display name from raw font bytes: parse buffers the whole stream, readName
 * locates the name table through the table directory (the first font's, for a collection), and
 * readNameTable keeps the best-ranked full and family names from its records. Every read uses an
 * absolute offset in ByteBuffer's default big-endian order, which matches the OpenType layout. A
 * truncated file therefore fails with a runtime exception, which parse reports as an IOException.
 */
package font.parser;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the name of a TrueType / OpenType font (a collection gives its first font) from the
 * font's "name" table: the full name (name id 4), else the family name (name id 1).
 */
public final class FontParser {

    private static final int NAME_ID_FAMILY = 1;
    private static final int NAME_ID_FULL = 4;
    private static final int PLATFORM_UNICODE = 0;
    private static final int PLATFORM_MAC = 1;
    private static final int PLATFORM_WINDOWS = 3;
    private static final int LANGUAGE_WINDOWS_EN_US = 0x409;

    @Nullable
    private final String name;

    private FontParser(@Nullable String name) {
        this.name = name;
    }

    /**
     * Reads the whole stream and closes it.
     *
     * @throws IOException when the stream can't be read or is no font file
     */
    public static FontParser parse(InputStream in) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // An empty stream leaves an empty array, which fails at the first getInt and is
            // reported as not a font file.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        try {
            return new FontParser(readName(ByteBuffer.wrap(data)));
        } catch (RuntimeException e) {
            throw new IOException("not a font file", e);
        }
    }

    /**
     * The font's name, null when its name table has none.
     */
    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    private static String readName(ByteBuffer buf) throws IOException {
        int fontStart = 0;
        if (buf.getInt(0) == 0x74746366) { // "ttcf": the first font of the collection
            // A collection header holds its tag, version and font count, then the first font's
            // offset at byte 12.
            fontStart = buf.getInt(12);
        }
        int numTables = buf.getShort(fontStart + 4) & 0xFFFF;
        for (int i = 0; i < numTables; i++) {
            // Table records start after the 12-byte offset table and are 16 bytes each: tag,
            // checksum, offset at byte 8, then length.
            int record = fontStart + 12 + i * 16;
            if (buf.getInt(record) == 0x6E616D65) { // "name"
                return readNameTable(buf, buf.getInt(record + 8));
            }
        }
        throw new IOException("font has no name table");
    }

    @Nullable
    private static String readNameTable(ByteBuffer buf, int table) {
        int count = buf.getShort(table + 2) & 0xFFFF;
        // String offsets in the records are relative to this storage start, not to the start of
        // the table.
        int stringStart = table + (buf.getShort(table + 4) & 0xFFFF);
        String full = null;
        String family = null;
        int fullRank = -1;
        int familyRank = -1;
        for (int i = 0; i < count; i++) {
            // Name records are 12 bytes each after the 6-byte header: platform, encoding,
            // language, name id, length, offset.
            int record = table + 6 + i * 12;
            int platformId = buf.getShort(record) & 0xFFFF;
            int languageId = buf.getShort(record + 4) & 0xFFFF;
            int nameId = buf.getShort(record + 6) & 0xFFFF;
            if (nameId != NAME_ID_FULL && nameId != NAME_ID_FAMILY) {
                continue;
            }
            Charset charset;
            if (platformId == PLATFORM_WINDOWS || platformId == PLATFORM_UNICODE) {
                charset = StandardCharsets.UTF_16BE;
            } else if (platformId == PLATFORM_MAC) {
                charset = StandardCharsets.ISO_8859_1;
            } else {
                continue;
            }
            // Windows English names come first, then other Windows/Unicode names, then Mac names.
            int rank = platformId == PLATFORM_WINDOWS && languageId == LANGUAGE_WINDOWS_EN_US ? 2
                    : platformId == PLATFORM_MAC ? 0 : 1;
            int length = buf.getShort(record + 8) & 0xFFFF;
            int offset = stringStart + (buf.getShort(record + 10) & 0xFFFF);
            // Only a strictly higher rank replaces the kept name, so among equal ranks the first
            // one wins. For example, a Mac full name (rank 0) is kept, a later Windows US English
            // one (rank 2) replaces it, and a Windows name in another language (rank 1) is then
            // skipped.
            if (nameId == NAME_ID_FULL ? rank <= fullRank : rank <= familyRank) {
                continue;
            }
            byte[] bytes = new byte[length];
            ByteBuffer view = buf.duplicate();
            view.position(offset);
            view.get(bytes);
            String value = new String(bytes, charset);
            if (nameId == NAME_ID_FULL) {
                full = value;
                fullRank = rank;
            } else {
                family = value;
                familyRank = rank;
            }
        }
        return full != null ? full : family;
    }
}
