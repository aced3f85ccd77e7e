/*
 * Builds the system app-details intent for this package and starts it, returning true when an
 * activity took it and false when none was found.
 */
package com.melvetor.bg.base.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Opens the system page of this app's settings (permissions, notifications, storage).
 */
public class AppSettingUtil {

    public static boolean openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // Starting an activity from a non-activity context needs NEW_TASK; an activity context
        // keeps the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.error("AppSettingUtil", "openAppSettings %s", e.toString());
            return false;
        }
    }
}
