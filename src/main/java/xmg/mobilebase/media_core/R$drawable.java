/*
 * Holds one drawable resource id; the private constructor blocks instantiation.
 */
package xmg.mobilebase.media_core;

public final class R$drawable {
    public static final int videoedit_filter_gesture_guide = 2131230935;

    private R$drawable() {
    }
}
