/*
 * Integer identifiers for color resources; each value names a resource to look up, not a color
 * itself.
 */
package com.melvetor.bg;

public final class R$color {
    public static final int colorAccent = 2131099699;
    public static final int colorPrimary = 2131099700;
    public static final int colorPrimaryDark = 2131099701;
    public static final int red_button_text_selector = 2131099849;

    private R$color() {
    }
}
