/*
 * Holds int constants that name string entries, so code can refer to a string by a compile-time
 * identifier rather than by its text; the class only declares values and has no behavior or
 * mutable state.
 */
package com.melvetor.bg.mbasic.push.base;

/**
 * Because every field is static final int with a literal value, Java inlines each one into any
 * class that reads it, so changing a value here requires rebuilding those readers too.
 */
public final class R$string {
    public static final int abc_action_bar_home_description = 0x7f110000;
    public static final int abc_action_bar_up_description = 0x7f110001;
    public static final int abc_action_menu_overflow_description = 0x7f110002;
    public static final int abc_action_mode_done = 0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    public static final int abc_capital_off = 0x7f110006;
    public static final int abc_capital_on = 0x7f110007;
    public static final int abc_menu_alt_shortcut_label = 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f110010;
    public static final int abc_prepend_shortcut_label = 0x7f110011;
    public static final int abc_search_hint = 0x7f110012;
    public static final int abc_searchview_description_clear = 0x7f110013;
    public static final int abc_searchview_description_query = 0x7f110014;
    public static final int abc_searchview_description_search = 0x7f110015;
    public static final int abc_searchview_description_submit = 0x7f110016;
    public static final int abc_searchview_description_voice = 0x7f110017;
    public static final int abc_shareactionprovider_share_with = 0x7f110018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_toolbar_collapse_description = 0x7f11001a;
    /**
     * The values are not contiguous, since this one jumps past the run above it, so code must use
     * each constant by name and never compute one from another by offset.
     */
    public static final int app_name = 0x7f110028;
    public static final int search_menu_title = 0x7f110134;
    public static final int status_bar_notification_info_overflow = 0x7f11013d;

    /**
     * The private constructor blocks instantiation, leaving the class as a namespace for its
     * constants.
     */
    private R$string() {
    }
}
