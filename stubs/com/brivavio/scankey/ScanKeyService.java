// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): ScanKeyService,
// which passes presses of the scan keys (by key code) to the registered callbacks. This machine has no scan
// keys, so no press ever comes; callbacks are kept as registered.
package com.brivavio.scankey;

import java.util.HashMap;
import java.util.Map;

public class ScanKeyService {
    private static final ScanKeyService INSTANCE = new ScanKeyService();

    private final Map<IKeyEventCallback, String> callbacks = new HashMap<>();

    public static ScanKeyService getInstance() {
        return INSTANCE;
    }

    /** keyCodes: the key codes to listen to, comma-separated. */
    public synchronized void registerCallback(IKeyEventCallback callback, String keyCodes) {
        callbacks.put(callback, keyCodes);
    }

    public synchronized void unregisterCallback(IKeyEventCallback callback) {
        callbacks.remove(callback);
    }
}
