/*
 * Integer handles for the loading image, its message and large-message variants, and the black and
 * transparent progress dialog backgrounds; the private constructor blocks instances.
 */
package com.melvetor.bg.uicontroller;

public final class R$drawable {
    public static final int ui_controller_img_loading = 2131230922;
    public static final int ui_controller_img_loading_message = 2131230923;
    public static final int ui_controller_img_loading_message_large = 2131230924;
    public static final int ui_controller_progress_dialog_black_bg = 2131230925;
    public static final int ui_controller_progress_dialog_transparent_bg = 2131230926;

    private R$drawable() {
    }
}
