/*
 * Layout handles for the progress dialog in default and black form, and for the progress message
 * in normal and large form; holds constants only.
 */
package com.melvetor.bg.uicontroller;

public final class R$layout {
    public static final int ui_controller_view_progress_dialog = 2131493017;
    public static final int ui_controller_view_progress_dialog_black = 2131493018;
    public static final int ui_controller_view_progress_message = 2131493019;
    public static final int ui_controller_view_progress_message_large = 2131493020;

    private R$layout() {
    }
}
