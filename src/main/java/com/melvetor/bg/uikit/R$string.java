/*
 * String handles for the search keyword hint, the permission cancel and settings buttons, and a
 * dialog acknowledgement button.
 */
package com.melvetor.bg.uikit;

public final class R$string {
    public static final int ui_input_keyword = 2131820889;
    public static final int uikit_cancel_permission = 2131820891;
    public static final int uikit_dialog_btn_know = 2131820892;
    public static final int uikit_set_permission = 2131820893;

    private R$string() {
    }
}
