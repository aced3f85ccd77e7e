package com.melvetor.bg.debug;

/**
 * Android drawable resource IDs. Each value must match the packaged resource table, so keep them
 * in step with it.
 */
public final class R$drawable {
    public static final int debug_bg_api_detail = 2131230827;

    public static final int debug_bg_tab = 2131230828;

    private R$drawable() {
    }
}
