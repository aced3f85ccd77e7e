/*
 * Holds a fixed integer resource id for one drawable; the private constructor blocks
 * instantiation.
 */
package com.melvetor.bg.base;

public final class R$drawable {
    public static final int app_upgrade_icon = 2131230807;

    private R$drawable() {
    }
}
