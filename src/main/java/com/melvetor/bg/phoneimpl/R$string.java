package com.melvetor.bg.phoneimpl;

/**
 * Integer identifiers for string resources: the ID card OCR title and photo description, and the
 * live-detect title and prompts for blink, nod, open mouth and shake, plus face, occlusion,
 * loading, waiting and too-long messages. It holds only constants, and the private constructor
 * blocks instances.
 */
public final class R$string {
    public static final int id_card_ocr_photo_desc = 0x7f110099;

    public static final int live_detect = 0x7f1100b0;

    public static final int live_detect_blink = 0x7f1100b1;

    public static final int live_detect_face_occlude_tips = 0x7f1100b2;

    public static final int live_detect_face_tips = 0x7f1100b3;

    public static final int live_detect_loading_text = 0x7f1100b4;

    public static final int live_detect_nod = 0x7f1100b5;

    public static final int live_detect_open_mouth = 0x7f1100b6;

    public static final int live_detect_shake = 0x7f1100b7;

    public static final int live_detect_too_long = 0x7f1100b8;

    public static final int live_detect_waiting_text = 0x7f1100b9;

    public static final int title_id_card_ocr = 0x7f110155;

    public static final int title_live_detect = 0x7f110156;

    private R$string() {
    }
}
