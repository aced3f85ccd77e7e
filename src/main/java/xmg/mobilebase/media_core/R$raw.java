/*
 * Holds two raw resource ids; the private constructor blocks instantiation.
 */
package xmg.mobilebase.media_core;

public final class R$raw {
    public static final int s_scalefilter_fragment = 2131755010;
    public static final int s_scalefilter_vertex = 2131755011;

    private R$raw() {
    }
}
