/*
 * Color resource handles for the UI kit palette: black, blue, green, orange, red and white
 * families with transparent or grey variants, plus role colors such as text, divider, prompt and
 * warning. The ints are resource handles, not ARGB values, so a color must be read through a
 * resources lookup. The 48 values run consecutively from 2131099869 to 2131099916 in the same
 * alphabetical order as the names, so no two names share a handle.
 */
package com.melvetor.bg.uikit;

public final class R$color {
    public static final int ui_black = 2131099869;
    /**
     * The numeric suffix is part of the key only; nothing in this class computes transparency from
     * it.
     */
    public static final int ui_black_transparent_20 = 2131099870;
    public static final int ui_black_transparent_40 = 2131099871;
    public static final int ui_black_transparent_60 = 2131099872;
    public static final int ui_black_transparent_70 = 2131099873;
    public static final int ui_black_transparent_80 = 2131099874;
    public static final int ui_black_transparent_95 = 2131099875;
    public static final int ui_blue = 2131099876;
    public static final int ui_blue_transparent_70 = 2131099877;
    public static final int ui_bottom_layer_background = 2131099878;
    public static final int ui_divider = 2131099879;
    public static final int ui_green = 2131099880;
    public static final int ui_link_info = 2131099881;
    public static final int ui_navigation_divider = 2131099882;
    public static final int ui_orange = 2131099883;
    public static final int ui_orange_bg = 2131099884;
    public static final int ui_orange_red = 2131099885;
    public static final int ui_orange_transparent_10 = 2131099886;
    public static final int ui_orange_transparent_70 = 2131099887;
    public static final int ui_prompt = 2131099888;
    public static final int ui_prompt_info_background = 2131099889;
    public static final int ui_recommend = 2131099890;
    public static final int ui_red = 2131099891;
    public static final int ui_red_transparent_70 = 2131099892;
    public static final int ui_text_primary = 2131099893;
    public static final int ui_text_secondary = 2131099894;
    public static final int ui_text_summary = 2131099895;
    /**
     * translucent and transparent are separate keys with distinct handles, 2131099896 and
     * 2131099897.
     */
    public static final int ui_translucent = 2131099896;
    public static final int ui_transparent = 2131099897;
    public static final int ui_warning = 2131099898;
    public static final int ui_weak_prompt = 2131099899;
    public static final int ui_white = 2131099900;
    /**
     * The white_grey family runs from 05 to 85 with gaps; only the listed steps exist, so a step
     * such as 50 has no handle.
     */
    public static final int ui_white_grey_05 = 2131099901;
    public static final int ui_white_grey_10 = 2131099902;
    public static final int ui_white_grey_15 = 2131099903;
    public static final int ui_white_grey_25 = 2131099904;
    public static final int ui_white_grey_30 = 2131099905;
    public static final int ui_white_grey_40 = 2131099906;
    public static final int ui_white_grey_55 = 2131099907;
    public static final int ui_white_grey_60 = 2131099908;
    public static final int ui_white_grey_80 = 2131099909;
    public static final int ui_white_grey_85 = 2131099910;
    public static final int ui_white_light_blue = 2131099911;
    public static final int ui_white_light_orange = 2131099912;
    public static final int ui_white_transparent = 2131099913;
    public static final int ui_white_transparent_20 = 2131099914;
    public static final int ui_white_transparent_70 = 2131099915;
    public static final int ui_white_transparent_80 = 2131099916;

    private R$color() {
    }
}
