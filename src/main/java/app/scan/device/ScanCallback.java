/*
 * Callback through which the scanner hardware manager reports frames, failed decodes, finished
 * results and scan key presses and releases to BrivavioScanner.
 */
package app.scan.device;

import androidx.annotation.NonNull;

import com.melvetor.bg.pdascan.ScanResult;

/**
 * Registered with CpgBrivavioBarcodeManager.addListener by BrivavioScanner on every resume.
 */
public interface ScanCallback {
    void onResultYuv(byte[] bmpBuf, byte[] yuvBuf, int width, int height);

    void onDecodeFailed(byte[] bmpBuf, int bmpWidth, int bmpHeight);

    void onScanResult(@NonNull ScanResult scanResult);

    void onKeyEvent(int keyCode, int eventAction);
}
