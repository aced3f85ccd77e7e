/*
 * Reads zip entries from a raw stream by layering buffering and a header reader under this filter,
 * so entry data reads go through that reader.
 */
package xmg.mobilebase.sevenfaith;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import zipinput.ZipInputAdapter;
import ziparchive.ZipHeader;
import ziparchive.ZipHeaderReader;

public class ZipEntryReader extends FilterInputStream {
    private ZipHeaderReader entryStream;

    public ZipEntryReader(InputStream stream) throws IOException {
        super(new ZipHeaderReader(new ZipInputAdapter(new BufferedInputStream(stream))));
        // Keeps the reader under its own type so nextEntry can call readHeader without casting.
        entryStream = (ZipHeaderReader) in;
    }

    public EntryInfo nextEntry() throws IOException {
        ZipHeader entry = entryStream.readHeader();
        // A null header ends the entries.
        if (entry != null) {
            return new EntryInfo(entry);
        }
        return null;
    }
}
