/*
 * Rescales screen density so narrow screens lay out as 360dp wide, and adds small keyguard and
 * window-flag helpers. On its first call, setCustomDensity records the device's original density
 * in a static field. If the screen is narrower than the threshold, it also records the scaled
 * density and registers a callback that refreshes it when the font scale changes. Each later call
 * computes from these stored originals rather than from metrics it has already rewritten, then
 * updates the application's and optionally the activity's DisplayMetrics.
 */
package com.melvetor.bg.base.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;

public class ScreenUtil {
    /**
     * 0 means "not yet recorded"; this value guards the one-time setup.
     */
    private static float baseDensity;
    private static float baseScaledDensity;

    public static boolean isKeyguardLocked(Context context) {
        if (context == null) {
            // A null context is reported as locked.
            return true;
        }
        return ((KeyguardManager) context.getSystemService("keyguard")).inKeyguardRestrictedInputMode();
    }

    // Rescales the density so the screen is 360dp wide when it is narrower than the threshold
    public static void setCustomDensity(Activity activity, @NonNull final Application application, final float thresholdWidthDp) {
        final DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
        // The zero-density check also prevents a division by zero in the width-in-dp calculations
        // below.
        if (displayMetrics == null || displayMetrics.density == 0.0f) {
            Log.e("ScreenUtil", "setCustomDensity illegal displayMetrics = " + displayMetrics);
            return;
        }
        if (baseDensity == 0.0f) {
            float density = displayMetrics.density;
            baseDensity = density;
            // Wide screens return before recording the scaled density or registering the callback;
            // later calls also return for them, since the width is checked again below.
            if (displayMetrics.widthPixels / density >= thresholdWidthDp) {
                return;
            }
            baseScaledDensity = displayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration configuration) {
                    if (configuration != null && configuration.fontScale > 0.0f) {
                        ScreenUtil.baseScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                        Log.i("ScreenUtil", "setCustomDensity onConfigurationChanged sNonCompatScaledDensity%s", Float.valueOf(ScreenUtil.baseScaledDensity));
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        float widthPixels = displayMetrics.widthPixels;
        float density = baseDensity;
        final float originWidthDp = widthPixels / density;
        if (originWidthDp >= thresholdWidthDp) {
            return;
        }
        final float targetDensity = widthPixels / 360.0f;
        // Keeps the ratio of scaled density to density, so the user's font scale survives the
        // rescale.
        float targetScaledDensity = (baseScaledDensity / density) * targetDensity;
        // Example: 720 px wide with base density 2.5 is 288dp; under a threshold of 320 this gives
        // a target density of 2.0, densityDpi 320, and a scaled density of 2.0 at font scale 1.
        int targetDensityDpi = (int) (160.0f * targetDensity);
        displayMetrics.density = targetDensity;
        displayMetrics.scaledDensity = targetScaledDensity;
        displayMetrics.densityDpi = targetDensityDpi;
        Log.i("ScreenUtil", "setCustomDensity originWidthDp=%s, sNonCompatDensity=%s,sNonCompatScaledDensity=%s", Float.valueOf(originWidthDp), Float.valueOf(baseDensity), Float.valueOf(baseScaledDensity));
        Log.i("ScreenUtil", "setCustomDensity targetDensity=%s,targetScaledDensity=%s,targetDensityDpi=%s", Float.valueOf(targetDensity), Float.valueOf(targetScaledDensity), Integer.valueOf(targetDensityDpi));
        // With a null activity, only the application's metrics are changed.
        if (activity != null) {
            DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
            activityDisplayMetrics.density = targetDensity;
            activityDisplayMetrics.scaledDensity = targetScaledDensity;
            activityDisplayMetrics.densityDpi = targetDensityDpi;
            Log.i("ScreenUtil", "setCustomDensity activity targetDensity=%s,targetScaledDensity=%s,targetDensityDpi=%s", Float.valueOf(targetDensity), Float.valueOf(targetScaledDensity), Integer.valueOf(targetDensityDpi));
        }
        // Reports the original width in dp next to the fixed 360dp target.
        CmtvReportUtils.reportScreenDensity(originWidthDp, 360.0f);
    }

    public static void setForceNotFullscreen(Window window) {
        if (window == null) {
            return;
        }
        // setFlags changes only the masked bit.
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public static void setFullscreen(Window window) {
        if (window == null) {
            return;
        }
        // This uses a different flag from setForceNotFullscreen, and setFlags here leaves that one
        // unchanged.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
