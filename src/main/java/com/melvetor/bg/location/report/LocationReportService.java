/*
 * Android service whose start or restart triggers the reporter. onStartCommand asks
 * LocationReportMetricHolder's reporter whether any task runs; if so it resumes reporting and
 * stays sticky, and otherwise it stops itself. The shared config is read at class load and reread
 * in onCreate, and the reporter reads it again on each round.
 */
package com.melvetor.bg.location.report;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.melvetor.bg.helper.config.bizconfig.LocationReportConfig;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

/**
 * Keeps the process running while locations are reported. Started from the application (and again
 * from the keep-alive alarm), it resumes the reporting of the tasks that are still running; with
 * none, it stops itself.
 */
public class LocationReportService extends Service {
    private static final String TAG = "GPSORBIT_LocationReportService";

    /**
     * The reporting settings, from the remote config key "location.report_config" (JSON), or the
     * defaults.
     */
    public static volatile LocationReportConfig config = loadConfig();

    /**
     * Falls back to a default LocationReportConfig when the module API is absent, the lookup
     * throws or the key has no value, so config is never null.
     */
    static LocationReportConfig loadConfig() {
        LocationReportConfig loaded = null;
        try {
            RemoteConfigApi remoteConfig = ModuleApi.get(RemoteConfigApi.class);
            if (remoteConfig != null) {
                loaded = remoteConfig.getObject("location.report_config", LocationReportConfig.class);
            }
        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "load config", e);
        }
        return loaded != null ? loaded : new LocationReportConfig();
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void startLocationReportService(Context context) {
        start(context, "application");
    }

    public static void startServiceFromAlarm(Context context) {
        start(context, "alarm");
    }

    private static void start(Context context, String from) {
        try {
            Intent intent = new Intent(context, LocationReportService.class);
            intent.putExtra("from", from);
            // startService can throw, for instance when the app may not start a service from the
            // background; the failure is only logged, so callers go on.
            context.startService(intent);
        } catch (Throwable e) {
            logError("start service from " + from + " failed: " + e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, LocationReportService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reloading here means each new service instance picks up the remote value current at its
        // creation.
        config = loadConfig();
        logDebug("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it recreates a sticky service, so it is
        // logged as a restart.
        String from = intent != null ? intent.getStringExtra("from") : "restart";
        LocationTaskManager reporter = LocationReportMetricHolder.getInstance();
        logDebug("onStartCommand from " + from + ", running task " + reporter.hasRunningTask());
        if (reporter.hasRunningTask()) {
            reporter.startReport();
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
