// Stand-in for the ZBar binding (com.yanzhenjie.zbar:zbar, whose decoding is an Android native library that cannot load here):
// SymbolSet, the symbols found by the last scan.
package com.yanzhenjie.zbar;

import java.util.Iterator;

public class SymbolSet implements Iterable<Symbol> {
    private final long first;
    private final int size;

    SymbolSet(long first, int size) {
        this.first = first;
        this.size = size;
    }

    public int size() {
        return size;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return new SymbolIterator(first == 0 ? null : new Symbol(first));
    }
}
