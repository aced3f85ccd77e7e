/*
 * Holds one attribute id constant; the private constructor blocks instantiation.
 */
package xmg.mobilebase.media_core;

public final class R$attr {
    public static final int gepv_backColor = 2130968972;

    private R$attr() {
    }
}
