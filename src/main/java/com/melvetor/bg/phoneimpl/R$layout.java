package com.melvetor.bg.phoneimpl;

/**
 * Integer identifiers for the ID card OCR and live-detect activity layouts.
 */
public final class R$layout {
    public static final int activity_id_card_ocr = 0x7f0c001d;

    public static final int activity_live_detect = 0x7f0c001f;

    private R$layout() {
    }
}
