/*
 * Integer identifiers for drawable resources, one constant per drawable, declared in name order.
 */
package com.melvetor.bg;

public final class R$drawable {
    public static final int bg_dialog = 2131230811;
    public static final int bg_solid_d84236_radius_6 = 2131230812;
    public static final int button_gray_stroke = 2131230821;
    public static final int first_step = 2131230834;
    /**
     * The three flash constants hold consecutive values, but gaps elsewhere, such as 2131230859 to
     * 2131230863 below, rule out computing one identifier from another.
     */
    public static final int flash_always = 2131230835;
    public static final int flash_close = 2131230836;
    public static final int flash_open = 2131230837;
    public static final int gray_round_shape = 2131230838;
    public static final int ic_launcher_background = 2131230841;
    public static final int ic_launcher_foreground = 2131230842;
    public static final int ic_light_always_close = 2131230843;
    public static final int ic_light_always_open = 2131230844;
    public static final int ic_light_open_when_action = 2131230845;
    public static final int ic_save_to_album = 2131230850;
    public static final int icon_my_setting_account = 2131230855;
    public static final int icon_reset_take_photo = 2131230856;
    public static final int icon_take_photo = 2131230857;
    public static final int icon_use_photo = 2131230858;
    public static final int icon_warning = 2131230859;
    /**
     * The match and no-match pair are separate identifiers; code choosing between them must pick
     * the constant, not offset it.
     */
    public static final int local_scan_match = 2131230863;
    public static final int local_scan_no_match = 2131230864;
    /**
     * Values jump from 2131230864 to 2131230903 here, so ordering by value carries no meaning for
     * lookups.
     */
    public static final int permission_dialog_default_pic = 2131230903;
    public static final int permission_location_icon = 2131230904;
    public static final int pic_dialog_close = 2131230905;
    public static final int red_button_selector = 2131230907;
    public static final int red_round_shape = 2131230908;
    public static final int red_stroke_round_shape = 2131230909;
    public static final int second_step = 2131230910;
    public static final int splash_background = 2131230911;
    public static final int ui_camera_watermark_bg = 2131230921;
    /**
     * ui_ic_back and its two variants are distinct resources with distinct identifiers.
     */
    public static final int ui_ic_back = 2131230927;
    public static final int ui_ic_back_normal = 2131230928;
    public static final int ui_ic_back_pressed = 2131230929;

    /**
     * The private constructor means the class cannot be instantiated from outside.
     */
    private R$drawable() {
    }
}
