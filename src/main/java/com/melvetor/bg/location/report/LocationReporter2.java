package com.melvetor.bg.location.report;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.melvetor.bg.helper.config.bizconfig.LocationReportConfig;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.cache.BizType;
import com.melvetor.bg.helper.report.LocationBatteryReportModel;
import com.melvetor.bg.location.Location;
import com.melvetor.bg.location.LocationCacheSender;
import com.melvetor.bg.location.LocationClient;
import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.LocationMode;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.location.LocationUtils;
import com.melvetor.bg.location.report.model.LocationSubTask;
import com.melvetor.bg.location.report.model.TaskMeta;
import com.melvetor.bg.mbasic.common.network.CommonNetworkResp;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config6.AppContext;
import app.netcache.CacheNetManager;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * Reports the location of the running tasks on a timer. Each round takes one fix through
 * LocationClient (from LocationService) and posts, per track scene, one LocationReportReq to that
 * scene's report URL; a failed post is cached (BizType.LocationReport) and sent again later by
 * LocationCacheSender. The first round comes after firstInterval, then every interval; while a
 * sub-task asks for a higher rate, every firstInterval. Low-priority scenes are reported like the
 * others until they are stopped.
 */
public class LocationReporter2 implements LocationTaskManager {
    private static final String TAG = "GPSORBIT_LocationReporter2";

    /**
     * Battery level when reporting started; cleared when charging starts.
     */
    public static volatile LocationBatteryReportModel batteryReportModel;

    private final Set<TaskMeta> tasks = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<TaskMeta> lowPriorityTasks = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, LocationSubTask> subTasks = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean reporting = false;
    private Handler handler;
    private int reportCount = 0;
    private int successCount = 0;

    private final Runnable round = this::reportRound;

    LocationReporter2() {
    }

    private synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("LocationReporter");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private static LocationReportConfig.TimingReportConfig timingConfig() {
        return LocationReportService.config.getTimingReportConfig();
    }

    @Override
    public void updateTask(boolean running, TaskMeta taskMeta) {
        if (taskMeta == null) {
            Log.w(TAG, "updateTask null task");
            return;
        }
        // TaskMeta equality is wid, orgType and trackScene, so the newer meta replaces the older.
        tasks.remove(taskMeta);
        if (running) {
            tasks.add(taskMeta);
        }
        Log.i(TAG, "updateTask running=%s task=%s, tasks=%s", running, taskMeta, tasks.size());
    }

    @Override
    public void initTask(boolean valid, TaskMeta taskMeta) {
        tasks.clear();
        Log.i(TAG, "initTask valid=%s", valid);
        updateTask(true, taskMeta);
    }

    @Override
    public boolean hasRunningTask() {
        return !tasks.isEmpty() || !lowPriorityTasks.isEmpty();
    }

    @Override
    public boolean isReporting() {
        return reporting;
    }

    @Override
    public synchronized void startReport() {
        if (!hasRunningTask()) {
            Log.i(TAG, "startReport without task");
            return;
        }
        if (reporting) {
            return;
        }
        reporting = true;
        LocationReportLifecycle.markStartReport();
        if (batteryReportModel == null) {
            batteryReportModel = batteryNow();
        }
        LocationReportService.startLocationReportService(AppContext.getContext());
        handler().removeCallbacks(round);
        handler().postDelayed(round, timingConfig().firstInterval);
        Log.i(TAG, "startReport tasks=%s", tasks.size() + lowPriorityTasks.size());
    }

    @Override
    public synchronized void stopReport() {
        if (!reporting) {
            return;
        }
        reporting = false;
        handler().removeCallbacks(round);
        LocationReportLifecycle.markStopReport();
        LocationReportService.stop(AppContext.getContext());
        Log.i(TAG, "stopReport reported=%s success=%s", reportCount, successCount);
    }

    @Override
    public void startTask() {
        startReport();
    }

    @Override
    public void startErrorTask() {
        startReport();
    }

    @Override
    public void startSubTaskReportRate(LocationSubTask subTask) {
        if (subTask == null || subTask.getSubTaskId() == null) {
            return;
        }
        subTasks.put(subTask.getSubTaskId(), subTask);
        Log.i(TAG, "startSubTaskReportRate %s", subTask);
    }

    @Override
    public void stopSubTaskReportRate(LocationSubTask subTask) {
        if (subTask == null || subTask.getSubTaskId() == null) {
            return;
        }
        subTasks.remove(subTask.getSubTaskId());
        Log.i(TAG, "stopSubTaskReportRate %s", subTask);
    }

    @Override
    public void startLowPriorityScene(TaskMeta taskMeta) {
        if (taskMeta == null) {
            return;
        }
        lowPriorityTasks.remove(taskMeta);
        lowPriorityTasks.add(taskMeta);
        startReport();
    }

    /**
     * immediately also stops reporting when no task is left; otherwise the next round finds none
     * and stops it.
     */
    @Override
    public void stopLowPriorityScene(TaskMeta taskMeta, boolean immediately) {
        if (taskMeta != null) {
            lowPriorityTasks.remove(taskMeta);
        }
        if (immediately && !hasRunningTask()) {
            stopReport();
        }
    }

    /**
     * A cached report was sent again and accepted.
     */
    public void onRetrySuccess(LocationReportReq req, int cachedCount) {
        Log.i(TAG, "onRetrySuccess scene=%s cached=%s points=%s", req != null ? req.getReportTypeCode() : -1, cachedCount,
                req != null && req.getReportList() != null ? req.getReportList().size() : 0);
    }

    private void reportRound() {
        if (!reporting) {
            return;
        }
        if (!hasRunningTask()) {
            stopReport();
            return;
        }
        removeExpiredTasks();
        LocationClient client = new LocationClient(AppContext.getContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationMode.Hight_Accuracy);
        option.setBusinessScene("timing_track_report");
        option.setOnceLocation(true);
        option.setTimeInterval(timingConfig().firstInterval);
        client.setOption(option);
        client.addCallback(this::report);
        client.start();
        long interval = subTasks.isEmpty() ? timingConfig().interval : timingConfig().firstInterval;
        handler().postDelayed(round, interval);
    }

    private void removeExpiredTasks() {
        long now = System.currentTimeMillis();
        synchronized (tasks) {
            tasks.removeIf(task -> task.getReportEndMills() > 0 && task.getReportEndMills() < now);
        }
    }

    private void report(@Nullable Location location) {
        if (location == null) {
            Log.w(TAG, "no location this round");
            return;
        }
        Map<Integer, List<TaskMeta>> byScene = new HashMap<>();
        List<TaskMeta> all = new ArrayList<>();
        synchronized (tasks) {
            all.addAll(tasks);
        }
        synchronized (lowPriorityTasks) {
            all.addAll(lowPriorityTasks);
        }
        for (TaskMeta task : all) {
            List<TaskMeta> list = byScene.get(task.getTrackScene());
            if (list == null) {
                list = new ArrayList<>();
                byScene.put(task.getTrackScene(), list);
            }
            list.add(task);
        }
        Context context = AppContext.getContext();
        WifiInfoListEntity wifi = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifi = LocationUtil.getWifiInfoEntity(context, wifiManager.getScanResults());
        }
        BaseStationInfoListEntity stations = LocationUtil.getBaseStationInfo(context);
        for (Map.Entry<Integer, List<TaskMeta>> entry : byScene.entrySet()) {
            LocationReportReq req = new LocationReportReq();
            List<String> taskIds = new ArrayList<>();
            for (TaskMeta task : entry.getValue()) {
                taskIds.add(task.getTaskId());
                req.setWid(task.getWid());
            }
            req.setTaskIdList(taskIds);
            req.setReportTypeCode(entry.getKey());
            List<LocationReportReq.CoordinateInfosBean> points = new ArrayList<>();
            points.add(LocationReportReq.CoordinateInfosBean.from(location));
            req.setReportList(points);
            req.setWifiInfo(wifi);
            req.setBaseStationInfo(stations);
            req.setBattery(batteryReportModel);
            post(req);
        }
    }

    private void post(final LocationReportReq req) {
        String url = DomainManager.getInstance().getBaseUrl() + LocationUtils.getReportUrl(req.getReportTypeCode());
        boolean cacheEnabled = timingConfig().enableCacheRequestScene.contains(req.getReportTypeCode());
        reportCount++;
        QuickCall.QuickCallback<CommonNetworkResp> callback = new QuickCall.QuickCallback<CommonNetworkResp>() {
            @Override
            public void onResponse(QuickHttpResult<CommonNetworkResp> result) {
                if (result != null && result.isSuccessful()) {
                    successCount++;
                    // the server is reachable again: reports cached while it was not are due
                    LocationCacheSender.sendCacheIfDue("reportSuccess");
                }
                Log.i(TAG, "report scene=%s success=%s", req.getReportTypeCode(), result != null && result.isSuccessful());
            }

            @Override
            public void onFailure(IOException e) {
                Log.w(TAG, "report scene=%s failed: %s", req.getReportTypeCode(), e);
            }
        };
        if (cacheEnabled) {
            CacheNetManager.getInstance().postWithCache(BizType.LocationReport, url, new HashMap<>(), new Gson().toJson(req),
                    true, false, callback, null);
        } else {
            QuickCall.newBuilderWithDefaults(url).setFormBody(new Gson().toJson(req)).build().enqueue(callback);
        }
    }

    private static LocationBatteryReportModel batteryNow() {
        Intent battery = AppContext.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return null;
        }
        LocationBatteryReportModel model = new LocationBatteryReportModel();
        model.setTime(System.currentTimeMillis());
        model.setLevel(level * 100.0 / scale);
        return model;
    }
}
