/*
 * Holds two string resource ids; the private constructor blocks instantiation.
 */
package xmg.mobilebase.media_core;

public final class R$string {
    public static final int app_name = 2131820584;
    public static final int filter_slide_change_tip = 2131820682;

    private R$string() {
    }
}
