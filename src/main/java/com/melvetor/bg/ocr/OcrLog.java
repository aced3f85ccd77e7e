/*
 * Forwards OCR messages to the shared Log under the tag TmsOcr, mapping info, error and debug to
 * Log's debug, error and info calls.
 */
package com.melvetor.bg.ocr;

import com.melvetor.bg.mbasic.logger.Log;

public class OcrLog {
    public static void info(String msg) {
        printInfo("TmsOcr", msg);
    }

    public static void error(String errorMsg) {
        printError("TmsOcr", errorMsg);
    }

    public static void debug(String msg) {
        Log.info("TmsOcr", msg);
    }

    private static void printInfo(String tag, String msg) {
        Log.debug(tag, msg);
    }

    private static void printError(String tag, String errorMsg) {
        Log.error(tag, errorMsg);
    }
}
