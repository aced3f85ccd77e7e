/*
 * Holds one dimension resource id; the private constructor blocks instantiation.
 */
package xmg.mobilebase.media_core;

public final class R$dimen {
    public static final int filter_slide_guide_arrow_translationX = 2131165362;

    private R$dimen() {
    }
}
