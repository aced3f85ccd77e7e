/*
 * Helpers for posting local notifications and checking whether they may be shown. sendNotification
 * is the main path: it fills in a default title and text, makes sure the shared "tms" channel
 * exists through ensureNotificationChannel and buildNotificationChannel, and can attach a tap
 * action that opens FlutterMainActivity. The check methods read the app-wide switch first and, on
 * Android 8.0 and later, whether a channel has been blocked.
 */
package com.melvetor.bg.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvetor.bg.R;
import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.location.report.LocationReportService;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.Map;

import app.config6.AppContext;

public class NotificationUtils {

    /**
     * Creates the channel only when the system has none under this id, so a channel that already
     * exists keeps its settings, including any the user changed. It uses the application context
     * from AppContext, not a caller's context.
     */
    public static void ensureNotificationChannel(String channelId, int importance, String channelName) {
        Context context = AppContext.getContext();
        //8.0以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = buildNotificationChannel(channelId, context, channelName, importance);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel buildNotificationChannel(String channelId, Context context, String channelName, int importance) {
        String description = context.getString(R.string.notification_channel_description);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(description);
        // The channel hides its notifications on a secure lock screen and shows no launcher badge.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        return notificationChannel;
    }

    /**
     * Returns false only when the context is null. Otherwise it posts and returns true, even when
     * the user has turned notifications off.
     */
    public static boolean sendNotification(Context context, int notificationId, String title, String content, boolean hasContentIntent, Map<String, Object> intentExtras) {
        if (context == null){
            return false;
        }
        if (StringUtil.isEmpty(title)) {
            title = context.getString(R.string.notification_channel_name);
        }
        if (StringUtil.isEmpty(content)) {
            // An empty text falls back to a fixed placeholder, so the notification never posts
            // with a blank body.
            content = "通知内容";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This check starts at 7.0, but ensureNotificationChannel only does work on 8.0 and
            // later, so on 7.x nothing is created.
            ensureNotificationChannel("tms", NotificationManagerCompat.IMPORTANCE_HIGH, context.getString(R.string.notification_channel_name));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "tms")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.notification_icon)
                .setAutoCancel(true)  //使用后自动取消
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        if (hasContentIntent) {
            Intent i = AppNameUtil.buildIntent(context, FlutterMainActivity.class.getName());
            i.setClassName(context, FlutterMainActivity.class.getName());
            i.putExtras(IntentUtils.toBundle(intentExtras));
            // Request code 0 and the same target component give every call a matching
            // PendingIntent, since extras do not count in the match. FLAG_UPDATE_CURRENT then
            // writes the newest extras into that one shared intent, so older notifications open
            // with them too.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    i,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT
            );
            notificationBuilder.setContentIntent(pendingIntent);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // id 1 is the one used by the location report notification
        if (notificationId == 1) {
            LocationReportService.logError("warning,use locationReportNoticeId");
            ReportMarmotHelper.newMarmot2("notification_use_location_id").title(title).content(content).report();
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
        // The log records the title, text and extras as they were after the defaults were applied.
        Log.d("NotificationUtils", "sendNotification success,notificationId=%s,title=%s,content=%s,extra=%s", notificationId, title, content, intentExtras);
        return true;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Same as areNotificationsEnabled; it only checks the app-wide switch.
     */
    public static boolean isNotificationEnabled(Context context) {
        return areNotificationsEnabled(context);
    }

    /**
     * Notifications of the app are on and the channel, where it exists, is not blocked. Below API
     * 26 there are no channels, so only the app switch counts.
     */
    public static boolean isChannelEnabled(Context context, String channelId) {
        if (!areNotificationsEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager != null ? notificationManager.getNotificationChannel(channelId) : null;
            // A channel that does not exist yet, or a missing system service, counts as enabled. A
            // channel the user blocked has importance NONE.
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }
}
