// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): ScannerFactory.
package com.brivavio.scanner;

import android.content.Context;

public class ScannerFactory {
    private static Scanner scanner;

    /** The one Scanner, made without stopping the vendor's scan service. */
    static synchronized Scanner getScannerNoStopService(Context context) {
        if (scanner == null) {
            scanner = new Scanner();
        }
        return scanner;
    }
}
