/*
 * Integer identifiers for dimension resources; each value is passed to a resource lookup and is
 * not itself a size.
 */
package com.melvetor.bg;

public final class R$dimen {
    public static final int common_btn_height = 2131165273;
    public static final int common_item_divider_height = 2131165274;
    public static final int common_line_height = 2131165275;
    public static final int common_title_bar_height = 2131165276;
    /**
     * Identifiers are not contiguous, e.g. 2131165276 above is followed by 2131165278, so never
     * derive one constant from another by arithmetic.
     */
    public static final int common_title_icon_height = 2131165278;
    /**
     * Constants in this block are ordered by name as text, so dp100 precedes dp14.
     */
    public static final int dp1 = 2131165337;
    public static final int dp10 = 2131165338;
    public static final int dp100 = 2131165339;
    public static final int dp14 = 2131165340;
    public static final int dp15 = 2131165341;
    public static final int dp16 = 2131165342;
    public static final int dp2 = 2131165343;
    public static final int dp20 = 2131165344;
    public static final int dp24 = 2131165345;
    public static final int dp25 = 2131165346;
    public static final int dp250 = 2131165347;
    public static final int dp3 = 2131165348;
    public static final int dp30 = 2131165349;
    public static final int dp40 = 2131165350;
    public static final int dp44 = 2131165351;
    public static final int dp48 = 2131165352;
    public static final int dp5 = 2131165353;
    public static final int dp50 = 2131165354;
    public static final int dp500 = 2131165355;
    public static final int dp6 = 2131165356;
    public static final int dp8 = 2131165357;
    public static final int dp80 = 2131165358;
    /**
     * These three identifiers jump well past the previous block, another reason to reference each
     * constant by name.
     */
    public static final int user_mall_version_hint_corner_radius = 2131165647;
    public static final int user_mall_version_hint_height = 2131165648;
    public static final int user_mall_version_hint_width = 2131165649;

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private R$dimen() {
    }
}
