// Stand-in for the ZBar binding (com.yanzhenjie.zbar:zbar, whose decoding is an Android native library that cannot load here):
// Symbol, one decoded code: its text and its ZBar type code. As in the binding, a symbol is reached by a handle,
// and next() gives the handle of the following symbol of the same scan (0 at the end) for SymbolIterator.
package com.yanzhenjie.zbar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Symbol {
    public static final int NONE = 0;
    public static final int EAN8 = 8;
    public static final int UPCE = 9;
    public static final int UPCA = 12;
    public static final int EAN13 = 13;
    public static final int I25 = 25;
    public static final int DATABAR = 34;
    public static final int DATABAR_EXP = 35;
    public static final int CODABAR = 38;
    public static final int CODE39 = 39;
    public static final int PDF417 = 57;
    public static final int QRCODE = 64;
    public static final int CODE93 = 93;
    public static final int CODE128 = 128;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final class Entry {
        final int type;
        final String data;
        long next;

        Entry(int type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    private final long peer;

    Symbol(long peer) {
        this.peer = peer;
    }

    /** Keeps a decoded symbol and gives its handle. */
    static long create(int type, String data) {
        long handle = NEXT_HANDLE.getAndIncrement();
        ENTRIES.put(handle, new Entry(type, data));
        return handle;
    }

    static void link(long handle, long next) {
        ENTRIES.get(handle).next = next;
    }

    /** Forgets the symbols of a chain that starts at handle. */
    static void release(long handle) {
        while (handle != 0) {
            Entry entry = ENTRIES.remove(handle);
            handle = entry == null ? 0 : entry.next;
        }
    }

    public int getType() {
        Entry entry = ENTRIES.get(peer);
        return entry == null ? NONE : entry.type;
    }

    public String getData() {
        Entry entry = ENTRIES.get(peer);
        return entry == null ? null : entry.data;
    }

    long next() {
        Entry entry = ENTRIES.get(peer);
        return entry == null ? 0 : entry.next;
    }
}
