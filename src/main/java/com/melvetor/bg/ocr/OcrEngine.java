/*
 * Barcode engine contract: initialise from a component directory, report readiness, then recognise
 * image frames.
 */
package com.melvetor.bg.ocr;

import android.content.res.AssetManager;

public interface OcrEngine {
    boolean initWithComponent(AssetManager am, String dir);
    boolean isReady();
    AlgorithmResult[] recognizeBarcode(byte[] image, int width, int height, int[] rect, boolean isDrawLogcat);
}
