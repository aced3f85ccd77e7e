package com.melvetor.bg.uicontroller.util;

import android.app.Activity;
import android.view.Window;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Status bar colouring for screens with their own header colour.
 */
public final class StatusBarUtilKt {
    private StatusBarUtilKt() {
    }

    /**
     * Colours the status bar with colorRes; darkBackground makes its icons light, so they stay
     * readable on a dark or strong colour.
     */
    public static void setStatusBarColorRes(Activity activity, @ColorRes int colorRes, boolean darkBackground) {
        Window window = activity.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(!darkBackground);
    }
}
