/*
 * Decode result type returned by DecodeManager; its copying constructor takes the text, barcode
 * format and OCR text of a plain DecodeResult, and the nested serializable class pairs an
 * algorithm name with its text.
 */
package com.melvetor.bg.scan.sdk.decoding.flows;

import app.yuv.DecodeResult;

import java.io.Serializable;

public class AlgorithmDecodeResult extends DecodeResult {
    public AlgorithmDecodeResult() {
    }

    public AlgorithmDecodeResult(DecodeResult result) {
        super(result.text, result.barcodeFormat, result.ocrText);
    }

    public static class AlgorithmInfo implements Serializable {
        private static final long serialVersionUID = 4709596120618206320L;
        public String name;
        public String text;
    }
}
