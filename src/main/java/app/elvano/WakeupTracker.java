/*
 * Reports one app-acted wakeup event per process to the event tracker and to the log.
 * trackWakeupNow takes the current time from TimeUtils2 and passes it to trackAppActed.
 * trackAppActed checks a one-shot flag, then merges the caller's extras, has_intent and msg_id
 * into a new map and passes it to track. track sends the event through reportEvent and then writes
 * a log line. reportEvent adds device, system-server, process, screen, network and ROM details to
 * the caller's fields.
 */
package app.elvano;

import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Build;
import android.os.SystemClock;
import android.os.XmgSystemProperties;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.network3.NetworkFacade;

import background.ProcessForeground;
import process.ProcessInfo;
import track.EventTracker;

import xmg.mobilebase.core.track.api.IEventTrack;
import xmg.mobilebase.mars.xlog.PLog;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.putils.NotificationUtils;
import xmg.mobilebase.putils.RomUtils;
import xmg.mobilebase.putils.TimeUtils2;
import xmg.mobilebase.rom_utils.ScreenUtil;

public class WakeupTracker {

    /**
     * Set to true by the first trackAppActed call and never reset in this class, so only that
     * first call in a process is reported. compareAndSet stops two concurrent callers from both
     * getting through.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    private static void track(int type, String from, String action, String componentName,
        Map<String, String> traceInfo, long wakeUpTime) {
        String msg = "trackWakeupEvent type " + type + " action " + action + " component " + componentName;
        reportEvent(type, from, action, componentName, traceInfo, wakeUpTime);
        PLog.i("ProcessTrace.AppActedTracker", msg);
    }

    private static void reportEvent(int type, String from, String action, String componentName,
        Map<String, String> traceInfo, long wakeUpTime) {
        Application application = XmgActivityThread.getApplication();
        // Each system-server property defaults to 0 when it is unset, so a 0 in the event means
        // the value was missing or really zero.
        long startTime = XmgSystemProperties.getLong("sys.system_server.start_uptime", 0);
        long startCount = XmgSystemProperties.getLong("sys.system_server.start_count", 0);
        long startElapsed = XmgSystemProperties.getLong("sys.system_server.start_elapsed", 0);
        // device_boot_time is the wall-clock time now minus the time since boot, which estimates
        // when the device booted. For example, currentTimeMillis 1,000,000 and elapsedRealtime
        // 400,000 give 600,000.
        IEventTrack.Builder builder =
            EventTracker.event().withContext(application).op(IEventTrack.Op.EVENT).prepare()
                .append("success_type", String.valueOf(type))
                .append("sub_op", "app_acted").append("system_version", Integer.toString(Build.VERSION.SDK_INT))
                .append("system", Build.DISPLAY)
                .append("device_boot_time",
                    Long.toString(java.lang.System.currentTimeMillis() - SystemClock.elapsedRealtime()))
                .append("system_server_start_time", Long.toString(startTime))
                .append("system_server_start_count", Long.toString(startCount))
                .append("system_server_start_elapsed", Long.toString(startElapsed))
                .append("os_detail_version", getOsDetailVersion())
                .append("wake_up_time", Long.toString(wakeUpTime)).append("process_name", ProcessInfo.processName);
        if (!TextUtils.isEmpty(from)) {
            builder.append("from", from);
        }
        String bgId = ProcessForeground.getBgId();
        // The id is sent only as its MD5 hash, and an id that is empty or all whitespace is left
        // out.
        if (!TextUtils.isEmpty(bgId.trim())) {
            builder.append("bg_id", Md5Utils.md5Of(bgId));
        }
        // The active notification count is read only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.append("notification_num", Integer.toString(NotificationUtils.getActiveNotificationCount(application)));
        }
        if (!TextUtils.isEmpty(action)) {
            builder.append("intent_action", action);
        }
        if (!TextUtils.isEmpty(componentName)) {
            builder.append("component_name", componentName);
        }
        builder.append("screen_state", Integer.toString(ScreenUtil.getScreenStatus()));
        builder.appendInt("net_on", (NetworkFacade.isConnected(XmgActivityThread.getApplication()) ? 1 : 0));
        if (traceInfo != null) {
            for (Map.Entry<String, String> entry : traceInfo.entrySet()) {
                // Caller fields with an empty key or an empty value are dropped, not sent as
                // blanks.
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    builder.append(entry.getKey(), entry.getValue());
                }
            }
        }
        // The ROM checks are independent, and each one that matches appends under the same
        // rom_build_info key.
        if (RomUtils.isHarmonyOs()) {
            builder.append("rom_build_info", "HarmonyOS " + RomUtils.getPlatformVersion());
        }
        if (RomUtils.isMagicUi()) {
            builder.append("rom_build_info", "MagicUI " + RomUtils.getMagicVersion());
        }
        if (RomUtils.isOriginOs()) {
            builder.append("rom_build_info", "OriginOS " + RomUtils.getOriginOsVersion());
        }
        builder.track();
    }

    public static void trackAppActed(int type, String from, String action, String componentName, long wakeUpTime,
        boolean hasIntent, @Nullable String msgId, @Nullable Map<String, String> extra) {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // A new map leaves the caller's extras unchanged. has_intent is put after the copy, so it
        // replaces any has_intent in the extras.
        Map<String, String> traceInfo = new HashMap<>();
        if (extra != null) {
            traceInfo.putAll(extra);
        }
        traceInfo.put("has_intent", Boolean.toString(hasIntent));
        if (!TextUtils.isEmpty(msgId)) {
            traceInfo.put("msg_id", msgId);
        }
        track(type, from, action, componentName, traceInfo, wakeUpTime);
    }

    /**
     * get the os version detail
     *
     * @return os version detail
     */
    public static String getOsDetailVersion() {
        return XmgSystemProperties.get("hwouc.hwpatch.version", "");
    }

    public static void trackWakeupNow(int type, String from, String action, String componentName,
        boolean hasIntent, @Nullable String msgId, @Nullable Map<String, String> extras) {
        // The wake-up time is the value of TimeUtils2.getElapsedSinceBase when this method is
        // called.
        trackAppActed(type, from, action, componentName, TimeUtils2.getElapsedSinceBase(), hasIntent, msgId, extras);
    }
}
