/*
 * Counts or lists the notifications the calling app has posted, through the NotificationManager
 * system service, and every method requires API 23. getActiveNotificationCount goes through
 * getActiveNotificationsSafe, which looks the service up and hands it to getActiveNotifications.
 * Each step logs any throwable and returns null, so the count falls to 0 on a null context or a
 * failure.
 */
package xmg.mobilebase.putils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

import log.Logger;

public class NotificationUtils {
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static int getActiveNotificationCount(Context context) {
        int result = 0;
        StatusBarNotification[] array = getActiveNotificationsSafe(context);
        if (array != null) {
            result = array.length;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static StatusBarNotification[] getActiveNotifications(NotificationManager notificationManager) {
        if (notificationManager == null) {
            return null;
        }
        try {
            return notificationManager.getActiveNotifications();
        } catch (Throwable e) {
            Logger.printThrowable("NotificationUtils", e);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static StatusBarNotification[] getActiveNotificationsSafe(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // A null service result is passed on, and getActiveNotifications returns null for it.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return getActiveNotifications(notificationManager);
        } catch (Throwable e) {
            Logger.printThrowable("NotificationUtils", e);
        }
        return null;

    }
}
