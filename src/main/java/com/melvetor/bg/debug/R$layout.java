package com.melvetor.bg.debug;

/**
 * Android layout IDs for the debug screens, matching the packaged resource table.
 */
public final class R$layout {
    public static final int activity_papm_test = 2131492896;

    public static final int debug_activity_test_app_info = 2131492910;

    public static final int debug_fragment_api_detail = 2131492911;

    public static final int debug_fragment_api_preview = 2131492912;

    public static final int debug_fragment_api_search = 2131492913;

    public static final int debug_item_api_preview = 2131492914;

    private R$layout() {
    }
}
