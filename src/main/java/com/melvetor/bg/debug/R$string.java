package com.melvetor.bg.debug;

/**
 * Android string resource IDs for the debug screens. Values must match the packaged resource
 * table. Look text up through these IDs at runtime rather than copying the numbers elsewhere.
 */
public final class R$string {
    public static final int debug_ant = 2131820628;

    public static final int debug_api_detail = 2131820629;

    public static final int debug_api_end = 2131820630;

    public static final int debug_api_host = 2131820631;

    public static final int debug_api_method = 2131820632;

    public static final int debug_api_path = 2131820633;

    public static final int debug_api_start = 2131820634;

    public static final int debug_api_type = 2131820635;

    public static final int debug_base_info = 2131820636;

    public static final int debug_btn_cancel = 2131820637;

    public static final int debug_check_api_request = 2131820638;

    public static final int debug_clear = 2131820639;

    public static final int debug_copy_info = 2131820641;

    public static final int debug_copy_to_clipboard = 2131820642;

    public static final int debug_duration = 2131820643;

    public static final int debug_headers_request = 2131820647;

    public static final int debug_headers_response = 2131820648;

    public static final int debug_https = 2131820649;

    public static final int debug_long_click_to_copy = 2131820651;

    public static final int debug_long_link_connected = 2131820652;

    public static final int debug_long_link_disconnected = 2131820653;

    public static final int debug_long_link_status = 2131820654;

    public static final int debug_mock = 2131820655;

    public static final int debug_no_match_api = 2131820656;

    public static final int debug_push = 2131820657;

    public static final int debug_request = 2131820658;

    public static final int debug_response = 2131820659;

    private R$string() {
    }
}
