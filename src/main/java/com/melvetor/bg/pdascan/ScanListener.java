package com.melvetor.bg.pdascan;

/**
 * Receives scan results dispatched by PdaScanManager.
 */
public interface ScanListener {
    /**
     * Called when decodeImgPath is non-empty.
     */
    void onScanWithImage(ScanResult res);

    /**
     * Called when decodeImgPath is empty.
     */
    void onScanWithoutImage(ScanResult res);
}
