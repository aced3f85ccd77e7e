/*
 * Drawable handles for the progress bar states, the search input background and icons, the title
 * bar backgrounds, the back icon, the text state color and the toast frame.
 */
package com.melvetor.bg.uikit;

public final class R$drawable {
    public static final int app_base_progress_bar_states = 2131230806;
    public static final int ui_bg_search_input = 2131230918;
    public static final int ui_bg_title_bar_with_bottom_divider = 2131230919;
    /**
     * A separate low_version handle sits beside the title bar divider background; choosing between
     * the two is left to the caller.
     */
    public static final int ui_bg_title_bar_with_bottom_divider_low_version = 2131230920;
    public static final int ui_ic_back_normal = 2131230928;
    public static final int ui_ic_goods_search = 2131230930;
    public static final int ui_ic_input_delete = 2131230931;
    public static final int ui_search = 2131230932;
    public static final int ui_text_state_color_primary = 2131230933;
    public static final int ui_toast_frame = 2131230934;

    private R$drawable() {
    }
}
