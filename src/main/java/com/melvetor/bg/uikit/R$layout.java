/*
 * Layout handles for the search view and the toast; holds constants only.
 */
package com.melvetor.bg.uikit;

public final class R$layout {
    public static final int ui_search_view = 2131493021;
    public static final int ui_toast_layout = 2131493022;

    private R$layout() {
    }
}
