/*
 * Holds a one-entry attribute array, whose value matches R$attr.gepv_backColor, and the index 0
 * into it.
 */
package xmg.mobilebase.media_core;

public final class R$styleable {
    public static final int[] GiftEffectPlayerView = {2130968972};
    public static final int GiftEffectPlayerView_gepv_backColor = 0;

    private R$styleable() {
    }
}
