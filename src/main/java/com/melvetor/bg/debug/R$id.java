package com.melvetor.bg.debug;

/**
 * Android view and action IDs used by the debug screens. Each value must match the ID in the
 * packaged resource table. Field order is irrelevant; only the values matter.
 */
public final class R$id {
    public static final int action_api_detail = 2131296305;

    public static final int action_api_search = 2131296306;

    public static final int api_detail = 2131296335;

    public static final int api_preview = 2131296336;

    public static final int api_search = 2131296337;

    public static final int constraintLayout = 2131296438;

    public static final int fab = 2131296522;

    /**
     * This is a different ID from R$navigation.nav_test_info despite the same name; the two values
     * differ, so use the class that fits the lookup.
     */
    public static final int nav_test_info = 2131296674;

    public static final int app_test_info = 2131296338;

    public static final int titleBar = 2131296849;

    public static final int rvApiList = 2131296739;

    public static final int emptyPage = 2131296503;

    public static final int searchView = 2131296752;

    public static final int tvCancel = 2131296866;

    public static final int btn_test_api = 2131296391;

    public static final int btn_test_crash = 2131296393;

    public static final int btn_test_anr = 2131296390;

    public static final int btn_test_custom_error = 2131296395;

    public static final int btn_test_custom = 2131296394;

    public static final int btn_test_error = 2131296396;

    public static final int btn_generate_level1_crash_point = 2131296374;

    public static final int btn_generate_level2_crash_point = 2131296375;

    public static final int btn_clean_crash_point = 2131296370;

    public static final int tvHost = 2131296870;

    public static final int tvMethod = 2131296871;

    public static final int tvStartTime = 2131296875;

    public static final int tvEndTime = 2131296868;

    public static final int tvCostDetail = 2131296867;

    public static final int tvType = 2131296876;

    public static final int tvHeaders = 2131296869;

    public static final int tvApiPath = 2131296865;

    public static final int tvResp = 2131296873;

    public static final int tvReq = 2131296872;

    public static final int tvRespHeaders = 2131296874;

    public static final int llBaseInfo = 2131296603;

    public static final int type = 2131296903;

    public static final int duration = 2131296496;

    public static final int netTime = 2131296680;

    public static final int reqTime = 2131296724;

    public static final int apiName = 2131296334;

    public static final int code = 2131296429;

    public static final int method = 2131296639;

    private R$id() {
    }
}
