/*
 * Integer identifiers for layout resources, passed to inflation or setContentView rather than used
 * as values themselves.
 */
package com.melvetor.bg;

public final class R$layout {
    public static final int activity_debug_plugin = 2131492892;
    public static final int activity_keep_alive = 2131492894;
    /**
     * Identifiers skip values, e.g. 2131492894 above then 2131492897 here, so constants must be
     * referenced by name.
     */
    public static final int activity_safe_mode = 2131492897;
    public static final int activity_splash = 2131492898;
    public static final int activity_take_photo_id_card = 2131492899;
    public static final int activity_test_location = 2131492900;
    public static final int activity_test_net_dorraro = 2131492901;
    public static final int activity_test_step_counter = 2131492902;
    public static final int app_activity_debug = 2131492904;
    public static final int common_title_bar = 2131492908;
    public static final int flash_view = 2131492930;
    public static final int layout_common_dialog_permission = 2131492933;
    public static final int layout_dialog_gps_permission = 2131492934;
    public static final int layout_dialog_init_permission = 2131492935;
    public static final int layout_pic_dialog = 2131492936;
    public static final int local_scan_item = 2131492937;
    /**
     * This last identifier jumps from 2131492937 to 2131492996, another gap between declared
     * layouts.
     */
    public static final int scan_test_activity = 2131492996;

    /**
     * The private constructor blocks instances outside the class.
     */
    private R$layout() {
    }
}
