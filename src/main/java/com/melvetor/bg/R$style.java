/*
 * Integer identifiers for theme and style resources, e.g. for setTheme or dialog constructors; the
 * class cannot be instantiated from outside.
 */
package com.melvetor.bg;

public final class R$style {
    public static final int AppSplashTheme = 2131886088;
    public static final int AppTheme = 2131886089;
    public static final int AppTheme_Transparent = 2131886090;
    public static final int Dialog = 2131886314;
    public static final int LoadingDialogStyle = 2131886316;

    private R$style() {
    }
}
