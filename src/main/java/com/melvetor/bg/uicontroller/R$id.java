/*
 * View id handles for the main container, the loading image, the loading text and the webview
 * container; holds constants only.
 */
package com.melvetor.bg.uicontroller;

public final class R$id {
    public static final int fl_main_container = 2131296536;
    public static final int img_loading = 2131296575;
    public static final int tv_loading = 2131296888;
    public static final int webview_container = 2131296920;

    private R$id() {
    }
}
