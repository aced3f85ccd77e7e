/*
 * Integer identifiers for the ID card corner icons, description, head tip and scan line drawables,
 * referenced by these names; the private constructor blocks instances.
 */
package com.melvetor.bg.phoneimpl;

public final class R$drawable {
    public static final int icon_id_card_left_bottom = 0x7f080083;

    public static final int icon_id_card_left_top = 0x7f080084;

    public static final int icon_id_card_right_bottom = 0x7f080085;

    public static final int icon_id_card_right_top = 0x7f080086;

    public static final int id_card_ocr_desc = 0x7f08008c;

    public static final int id_card_ocr_head_tip = 0x7f08008d;

    public static final int id_card_ocr_scan_line_bg = 0x7f08008e;

    private R$drawable() {
    }
}
