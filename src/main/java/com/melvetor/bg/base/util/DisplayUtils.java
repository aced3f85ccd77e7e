package com.melvetor.bg.base.util;

import android.util.DisplayMetrics;

import app.config6.AppContext;

/**
 * Screen sizes and dp conversion from the app's display metrics.
 */
public class DisplayUtils {

    private static DisplayMetrics metrics() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * metrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }
}
