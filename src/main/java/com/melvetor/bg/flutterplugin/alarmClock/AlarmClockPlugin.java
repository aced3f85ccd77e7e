/*
 * Connects a Flutter method channel to the Android system alarm app. The static register method
 * creates the channel and installs a new instance as its handler. onMethodCall then either turns
 * an epoch-millisecond time into an ACTION_SET_ALARM intent or opens the system alarm list. Both
 * paths need a live activity from the ActivityStarter; without one the call answers false or null
 * and nothing is launched.
 */
package com.melvetor.bg.flutterplugin.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.utils.MethodCallParser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.Date;

public class AlarmClockPlugin extends BroadcastReceiver implements MethodChannel.MethodCallHandler {

    private ActivityStarter activityHolder;

    private MethodChannel channel;

    private AlarmClockPlugin(ActivityStarter activityHolder, MethodChannel channel) {
        this.activityHolder = activityHolder;
        this.channel = channel;
    }

    /**
     * Any failure to launch the alarm list, such as no app handling the action, is swallowed, so
     * callers never see an error from this method.
     */
    public static void showSystemAlarms(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        try {
            context.startActivity(intent);
        } catch (Throwable e) {
        }
    }

    /**
     * A null messenger leaves no channel registered; otherwise each call builds a new channel with
     * its own handler instance.
     */
    public static void register(ActivityStarter activityHolderProvider, BinaryMessenger messenger) {
        if (messenger == null) {
            return;
        }
        final MethodChannel channel = new MethodChannel(messenger, "com.xunmeng.tms/alarmClock");
        channel.setMethodCallHandler(new AlarmClockPlugin(activityHolderProvider, channel));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    /**
     * Only hour and minute in the device's default time zone reach the alarm app; the date part of
     * atTime is dropped. For example, a time of 14:05 local becomes EXTRA_HOUR 14 and
     * EXTRA_MINUTES 5. It returns true once the activity starts and the toast shows; any exception
     * is logged and gives false.
     */
    public boolean setOneTimeAlarm(Context context, long atTime, String label) {
        try {
            Date alarmTime = new Date(Long.parseLong(String.valueOf(atTime)));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(alarmTime);

            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, label);
            intent.putExtra(AlarmClock.EXTRA_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
            intent.putExtra(AlarmClock.EXTRA_MINUTES, calendar.get(Calendar.MINUTE));
            // EXTRA_SKIP_UI asks the alarm app to set the alarm without showing its own screen.
            intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
            intent.putExtra(AlarmClock.EXTRA_VIBRATE, true);

            context.startActivity(intent);
            Toast.makeText(context, "闹钟设置成功", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            Log.error("AlarmClockPlugin", "method invoke exception: AlarmClockPlugin => METHOD_SET_ONE_TIME_ALARM_CLOCK" + e);
            return false;
        }
    }

    private static final String TAG = "AlarmClockPlugin";
    private static final String METHOD_SET_ONE_TIME_ALARM_CLOCK = "setOneTimeAlarmClock";

    private static final String METHOD_ALARM_CLOCK_PAGE = "systemAlarmClockPage";

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case METHOD_SET_ONE_TIME_ALARM_CLOCK:
                Log.info(TAG, "METHOD_SET_ONE_TIME_ALARM_CLOCK");
                // A missing alarmTime falls back to -1, so it fails the negative check below along
                // with any other negative value.
                long alarmTime = MethodCallParser.getLongArgument(call, "alarmTime", -1L);
                if (activityHolder == null || activityHolder.getActivity() == null || alarmTime < 0) {
                    Log.info(TAG, "METHOD_SET_ONE_TIME_ALARM_CLOCK data wrong, return");
                    result.success(false);
                    return;
                }
                // A missing message becomes an empty alarm label.
                String alarmMessage = MethodCallParser.getStringArgument(call, "alarmMessage", "");
                result.success(setOneTimeAlarm(activityHolder.getActivity(), alarmTime, alarmMessage));
                return;

            case METHOD_ALARM_CLOCK_PAGE:
                if (activityHolder == null || activityHolder.getActivity() == null) {
                    result.success(null);
                    return;
                }
                showSystemAlarms(activityHolder.getActivity());
                result.success(null);
                return;

            // Unknown method names get success(null) rather than notImplemented, so Dart cannot
            // tell them apart from a handled call.
            default:
                result.success(null);
        }
    }
}
