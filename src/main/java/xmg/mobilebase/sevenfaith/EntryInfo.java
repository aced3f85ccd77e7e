/*
 * Wraps one ZipHeader so callers see an entry's name and directory flag, and compares two entries
 * through the header's isSameAs check.
 */
package xmg.mobilebase.sevenfaith;

import ziparchive.ZipHeader;

public class EntryInfo {
    private final ZipHeader header;

    public EntryInfo(ZipHeader header) {
        this.header = header;
    }
    @Override
    public boolean equals(Object o) {
        // The getClass test means a subclass instance never equals an EntryInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntryInfo that = (EntryInfo) o;
        return this.header.isSameAs(that.header);
    }
    public String getName() {
        return this.header.getName();
    }
    public boolean isDirectory() {
        return header.isDirectory();
    }

    @Override
    public int hashCode() {
        return header.hashCode();
    }
}
