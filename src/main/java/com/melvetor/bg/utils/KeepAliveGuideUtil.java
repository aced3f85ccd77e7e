/*
 * Holds static state for a keep-alive guide: a remote Config, a "should show guide" flag and a
 * last-shown date that are kept in memory and mirrored in a key-value store, and the app's
 * foreground state. initState loads the config and stored values once, and it registers a
 * foreground listener. markShouldShowGuide raises the flag after a long enough freeze, and
 * setTodayShown lowers it and records a date. checkBatteryOptimization checks role, device and
 * in-progress gates, asks a gray switch, and only then opens the system request to ignore battery
 * optimizations. setTodayShown needs initState to have run first, because only initState creates
 * dateFormat.
 */
package com.melvetor.bg.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.base.util.DeviceStateUtil;
import com.melvetor.bg.flutterplugin.FlutterAbConfigPlugin;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.location.report.LocationReportService;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import app.activity.ActivityStarter;
import app.auth.AccountManager;
import app.channel.TmsChannel;
import app.config6.AppContext;
import app.debug.KvStore;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class KeepAliveGuideUtil {

    /**
     * The built-in defaults apply until initState finds a remote config.
     */
    public static Config config = new Config();
    private static Date lastShowDate;
    private static String lastShowDateString;
    /**
     * The value is null until the stored value has been read. initState reads it only while it is
     * null. clearState sets it to false, so a later initState does not read it again.
     */
    private static Boolean shouldShowGuideDialog;
    private static SimpleDateFormat dateFormat;
    private static AppStateMonitor.ForegroundListener foregroundListener;
    /**
     * This is set when the settings request is launched. While showBatterOptWhenForeground is on,
     * it blocks further requests, and it is cleared when the app goes to background with no result
     * pending.
     */
    private static boolean batteryOptInProgress = false;
    private static boolean awaitingBatteryOptResult = false;
    /**
     * The first foreground callback after registration only records state and does not restart
     * location reporting.
     */
    private static boolean skipFirstForegroundCallback = true;
    public static boolean isForeground = false;
    public static long lastForegroundTime = System.currentTimeMillis();

    public KeepAliveGuideUtil() {
    }

    public static void onSetupHook() {
    }

    public static void checkBatteryOptimization(ActivityStarter activityStarter) {
        Log.debug("GPSORBIT_KeepAliveGuideDialogUtil", "checkBatterOptimization");
        // The check is skipped when the role check fails, when the device is not eligible, or when
        // showBatterOptWhenForeground is on and an earlier request is still marked in progress.
        if (!isRoleEligible() || !DeviceStateUtil.isEligible(AppContext.getContext()) || (config.showBatterOptWhenForeground && config.showBatterOptWhenForeground && batteryOptInProgress)) {
            Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "ingore check batter opt");
            return;
        }
        // The gray value arrives in a callback, and the settings screen is only launched when it
        // reports a hit.
        FlutterAbConfigPlugin.getInstance().getBizGrayValue("key_maicai_MAICAI_76955", (grayHit) -> {
            launchBatteryOptSettings(activityStarter, grayHit);
        });
    }

    /**
     * lastShowDateString is reset to null, so the next initState reads it from the store again,
     * where it has now been removed. shouldShowGuideDialog is set to false rather than null, so it
     * is not read again.
     */
    public static void clearState() {
        Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "clearAll");
        lastShowDateString = null;
        lastShowDate = null;
        shouldShowGuideDialog = false;
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        kvStore.remove("shouldShowGuideDialog");
        kvStore.remove("lastShowGuideDialogTime");
    }

    public static void initState() {
        // A null remote result keeps whatever config is already in place.
        Config config2 = ModuleApi.get(RemoteConfigApi.class).getObject("common.keep_alive_guide", Config.class);
        if (config2 != null) {
            config = config2;
            Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "keep alive guide config :" + KeepAliveGuideUtil.config.toString());
        }
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        // The date-only pattern means the stored last-shown value has a resolution of one day.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        // The stored string is read only once. If parsing fails, lastShowDate stays null while the
        // string stays set, so the parse is not retried.
        if (lastShowDateString == null) {
            lastShowDateString = kvStore.getString("lastShowGuideDialogTime");
            Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "sLastShowGuideDialogTimeString :" + lastShowDateString);
            try {
                if (!TextUtils.isEmpty(lastShowDateString)) {
                    lastShowDate = dateFormat.parse(lastShowDateString);
                }
            } catch (Throwable e) {
                Log.error("GPSORBIT_KeepAliveGuideDialogUtil", "parse last show time exception:" + e.toString());
            }
        }
        if (shouldShowGuideDialog == null) {
            shouldShowGuideDialog = kvStore.getBoolean("shouldShowGuideDialog", false);
            Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "sShouldShowGuideDialog :" + shouldShowGuideDialog);
        }
        // The listener is registered at most once, however often initState runs.
        if (foregroundListener == null) {
            foregroundListener = (isForeground) -> {
                onForegroundChanged(isForeground);
            };
            AppStateMonitor.getInstance().addForegroundListener(foregroundListener);
        }
    }

    /**
     * The result is true only when shouldCheck is on, both role lists are non-empty, and they
     * share at least one role. With the defaults, a user holding "mainlineDriver" passes. A false
     * shouldCheck always gives false.
     */
    private static boolean isRoleEligible() {
        if (config.shouldCheck) {
            List<String> roles = AccountManager.getInstance().getCurRoleList();
            List<String> shouldGuideRoles = KeepAliveGuideUtil.config.shouldGuideRoles;
            if (shouldGuideRoles != null && shouldGuideRoles.size() > 0 && roles != null && roles.size() > 0 && !Collections.disjoint(KeepAliveGuideUtil.config.shouldGuideRoles, roles)) {
                return true;
            }
        }
        Log.error("GPSORBIT_KeepAliveGuideDialogUtil", "role not check");
        return false;
    }

    /**
     * RESULT_OK is reported as "true" and any other result code as "false". Either way the
     * pending-result flag is cleared.
     */
    private static void onBatteryOptResult(int requestCode, int result, Intent data) {
        awaitingBatteryOptResult = false;
        boolean success = result == Activity.RESULT_OK;
        Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "ignoreBatteryOptimizations result:" + success);
        ReportMarmotHelper.newMarmot2("keep_alive").setEvent("ignoreBatteryOptimizations").setValue(success + "").send();
    }

    /**
     * Both flags are set before the launch. If launching throws, only awaitingBatteryOptResult is
     * reset, so batteryOptInProgress stays set until the app next goes to background.
     */
    private static void launchBatteryOptSettings(ActivityStarter activityStarter, boolean grayHit) {
        Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "check batter opt grayHit " + grayHit);
        if (grayHit) {
            try {
                batteryOptInProgress = true;
                // This system action asks the user to exempt the package named in the "package:"
                // data URI from battery optimizations.
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + AppContext.getContext().getPackageName()));
                awaitingBatteryOptResult = true;
                activityStarter.startActivityForResult(intent, (requestCode, result, data) -> {
                    onBatteryOptResult(requestCode, result, data);
                });
            } catch (Exception e) {
                awaitingBatteryOptResult = false;
                Log.error("GPSORBIT_KeepAliveGuideDialogUtil", "showCloseBatteryOptimizations Exception " + e.getMessage());
            }
        }
    }

    /**
     * Each callback updates the timestamp and the state. Every foreground change except the first
     * restarts location reporting. A move to background clears the in-progress flag unless a
     * settings result is still awaited.
     */
    private static void onForegroundChanged(boolean foregroundNow) {
        lastForegroundTime = System.currentTimeMillis();
        isForeground = foregroundNow;
        if (skipFirstForegroundCallback) {
            skipFirstForegroundCallback = false;
        } else if (foregroundNow) {
            LocationReportService.startServiceFromAlarm(AppContext.getContext());
        }
        if (!foregroundNow && !awaitingBatteryOptResult) {
            batteryOptInProgress = false;
        }
    }

    /**
     * The limit is showGuideDialogFrozenTime minutes converted to milliseconds. With the default
     * of 20 that is 1,200,000, so a diedTime of 1,200,000 returns without change and 1,200,001
     * sets the flag in memory and in the store.
     */
    public static synchronized void markShouldShowGuide(long diedTime) {
        initState();
        if (diedTime <= config.showGuideDialogFrozenTime * 60 * 1000) {
            return;
        }
        Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "set should show guide dialog");
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        shouldShowGuideDialog = true;
        kvStore.putBoolean("shouldShowGuideDialog", true);
    }

    /**
     * The recorded date is showGuideDialogInterval days before now. With the default of 1, the
     * stored day is the day before today. The flag is cleared in memory and in the store.
     */
    public static void setTodayShown() {
        Log.info("GPSORBIT_KeepAliveGuideDialogUtil", "setTodayShow");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -config.showGuideDialogInterval);
        Date date = calendar.getTime();
        lastShowDate = date;
        lastShowDateString = dateFormat.format(date);
        shouldShowGuideDialog = false;
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        kvStore.putString("lastShowGuideDialogTime", lastShowDateString);
        kvStore.putBoolean("shouldShowGuideDialog", false);
    }

    /**
     * Remote config fills these public fields. When a config is built with its initializers, the
     * field initializers supply the defaults.
     */
    public static class Config implements Serializable {
        private static final long serialVersionUID = 2212798882187806400L;
        public boolean shouldCheck = true;
        /**
         * Minutes; markShouldShowGuide multiplies by 60 * 1000 to compare against milliseconds.
         */
        public long showGuideDialogFrozenTime = 20L;
        /**
         * The double-brace initializer makes an anonymous ArrayList subclass preloaded with one
         * default role.
         */
        public List<String> shouldGuideRoles = new ArrayList<String>(){{
            this.add("mainlineDriver");
        }};
        public boolean showBatterOptWhenForeground = true;
        public long appFrozenDetectInterval = 60L;
        /**
         * Days; setTodayShown subtracts this from the current date.
         */
        public int showGuideDialogInterval = 1;

        @Override
        public String toString() {
            return "Config{" +
                    "shouldCheck=" + shouldCheck +
                    ", showGuideDialogFrozenTime=" + showGuideDialogFrozenTime +
                    ", shouldGuideRoles=" + shouldGuideRoles +
                    ", showBatterOptWhenForeground=" + showBatterOptWhenForeground +
                    ", appFrozenDetectInterval=" + appFrozenDetectInterval +
                    ", showGuideDialogInterval=" + showGuideDialogInterval +
                    '}';
        }
    }
}
