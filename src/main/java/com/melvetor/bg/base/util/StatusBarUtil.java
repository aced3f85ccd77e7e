package com.melvetor.bg.base.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar. A transparent colour also lets the content draw behind the bar.
 */
public class StatusBarUtil {

    public static void setWindowStatusBarColor(Window window, int color) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        if (Color.alpha(color) == 0) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public static void setStatusBarColor(Window window, int color) {
        setWindowStatusBarColor(window, color);
    }

    public static void setActivityStatusBarColor(Activity activity, int color) {
        if (activity != null) {
            setWindowStatusBarColor(activity.getWindow(), color);
        }
    }
}
