/*
 * Holds the handle for the loading dialog style; holds constants only.
 */
package com.melvetor.bg.uicontroller;

public final class R$style {
    public static final int LoadingDialogStyle = 2131886316;

    private R$style() {
    }
}
