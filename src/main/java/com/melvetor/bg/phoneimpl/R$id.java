package com.melvetor.bg.phoneimpl;

/**
 * Integer identifiers for views such as the back button, previews, mask views, card frame, scan
 * line and tip texts, looked up by these names; it holds only constants, and its private
 * constructor blocks instances.
 */
public final class R$id {
    public static final int iv_back = 0x7f090145;

    public static final int ld_mask_view = 0x7f090151;

    public static final int mask_view = 0x7f090165;

    public static final int preview = 0x7f0901cc;

    public static final int rl_id_card_frame = 0x7f0901dd;

    public static final int rl_preview = 0x7f0901de;

    public static final int sample_image = 0x7f0901e4;

    public static final int scan_line = 0x7f0901e9;

    public static final int tv_detect_too_long = 0x7f090271;

    public static final int tv_tips = 0x7f090284;

    public static final int viewFinder = 0x7f09028e;

    private R$id() {
    }
}
