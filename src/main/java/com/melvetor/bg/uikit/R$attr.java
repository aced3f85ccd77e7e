/*
 * Attribute handles used by the title bar, search bar and search view attribute sets; several
 * reappear verbatim in R$styleable's arrays, for example navButtonDrawable 2130969220 is PTitleBar
 * slot 0.
 */
package com.melvetor.bg.uikit;

public final class R$attr {
    /**
     * backgroundColor and inputHint belong to SearchView, at slots 4 and 10 of its array.
     */
    public static final int backgroundColor = 2130968642;
    public static final int inputHint = 2130969022;
    public static final int navButtonDrawable = 2130969220;
    public static final int navButtonText = 2130969221;
    public static final int searchHint = 2130969312;
    public static final int showBottomDivider = 2130969331;
    public static final int subtitle = 2130969378;
    public static final int subtitleTextAppearance = 2130969380;
    public static final int subtitleTextColor = 2130969381;
    public static final int surfaceSearchHint = 2130969387;
    public static final int title = 2130969474;
    public static final int titleLayout = 2130969478;
    public static final int titleTextAppearance = 2130969485;
    public static final int titleTextColor = 2130969486;

    private R$attr() {
    }
}
