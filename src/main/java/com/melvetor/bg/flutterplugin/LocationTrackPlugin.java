/*
 * Connects a Flutter method channel to native location tracking, metric reporting and location
 * permission checks. register binds one handler instance to a fixed channel name, and onMethodCall
 * dispatches on the method name to the report-holder singleton, a one-shot location client, an
 * analytics event or the permission checks. For getLocation, the arguments become a client option
 * and the client is started. Its callback, handleLocationResult, replies to Flutter, may dispatch
 * an arrival event, forwards the fix to the timing sender, and then records analytics tags through
 * reportLocation and reportLocationEvent. Unrecognised method names are answered with an
 * empty-string success.
 */
package com.melvetor.bg.flutterplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.location.Location;
import com.melvetor.bg.location.LocationClient;
import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.LocationMode;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.location.LocationUtils;
import com.melvetor.bg.location.report.LocationReportMetricHolder;
import com.melvetor.bg.location.report.model.LocationSubTask;
import com.melvetor.bg.location.report.model.TaskMeta;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.permission.PermissionApi;
import com.melvetor.bg.mbasic.permission.PermissionNames;
import com.melvetor.bg.utils.MethodCallParser;
import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;

import event.PageEventBus;
import event.LocationEvent;

import app.activity.ActivityStarter;

import app.convert.BoolIntParser;

import app.flutter.TimingLocationSender;

/**
 * Keeps only the activity provider used by the permission check and the opener used by
 * openLocationPermission, so each call is handled on its own without shared mutable state.
 */
public class LocationTrackPlugin implements MethodChannel.MethodCallHandler {
    private ActivityStarter activityHolder;
    private PermissionOpener permissionOpener;

    public LocationTrackPlugin(ActivityStarter starterHolder, PermissionOpener permissionOpener) {
        this.activityHolder = starterHolder;
        this.permissionOpener = permissionOpener;
    }

    /**
     * For openLocationPermission the handler never replies itself, so the implementation is
     * responsible for completing the result it receives.
     */
    public interface PermissionOpener {
        void open(MethodChannel.Result result);
    }

    public static void register(ActivityStarter starterHolder, BinaryMessenger messenger,
                                PermissionOpener permissionOpener) {
        // With a null messenger no channel is created and no handler is installed, so Flutter
        // calls on this channel would go unanswered.
        if (messenger == null) {
            return;
        }
        MethodChannel methodChannel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_track_location");
        methodChannel.setMethodCallHandler(
                new LocationTrackPlugin(starterHolder, permissionOpener));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        Log.d("FlutterLocationTrackPlugin", "onMethodCall result = %s,method=%s,arguments=%s",
                result.hashCode(), methodCall.method, methodCall.arguments);
        if ("start".equals(methodCall.method)) {
            // parseTaskMeta can return null for malformed arguments, and that null is still passed
            // to updateTask.
            TaskMeta taskMeta = parseTaskMeta(methodCall.arguments);
            LocationReportMetricHolder.getInstance().updateTask(true, taskMeta);
            LocationReportMetricHolder.getInstance().startReport();
            result.success("");
        } else if ("startSubTaskReportRate".equals(methodCall.method)) {
            LocationSubTask subTask = new LocationSubTask(methodCall.arguments);
            LocationReportMetricHolder.getInstance().startSubTaskReportRate(subTask);
            result.success("");
        } else if ("stopSubTaskReportRate".equals(methodCall.method)) {
            LocationSubTask subTask = new LocationSubTask(methodCall.arguments);
            LocationReportMetricHolder.getInstance().stopSubTaskReportRate(subTask);
            result.success("");
        } else if ("stop".equals(methodCall.method)) {
            TaskMeta taskMeta = parseTaskMeta(methodCall.arguments);
            LocationReportMetricHolder.getInstance().updateTask(false, taskMeta);
            if (!LocationReportMetricHolder.getInstance().hasRunningTask()) {
                LocationReportMetricHolder.getInstance().stopReport();
            } else {
                LocationReportMetricHolder.getInstance().startReport();
            }
            result.success("");
        } else if ("startLowPriorityScene".equals(methodCall.method)) {
            TaskMeta taskMeta = parseTaskMeta(methodCall.arguments);
            LocationReportMetricHolder.getInstance().startLowPriorityScene(taskMeta);
            result.success("");
        } else if ("stopLowPriorityScene".equals(methodCall.method)) {
            TaskMeta taskMeta = parseTaskMeta(methodCall.arguments);
            // force defaults to false when the argument is missing or unreadable.
            boolean immediately = MethodCallParser.getBooleanArgument(methodCall, "force", false);
            LocationReportMetricHolder.getInstance().stopLowPriorityScene(taskMeta, immediately);
            result.success("");
        } else if ("getLocation".equalsIgnoreCase(methodCall.method)) {
            Object interval = methodCall.argument("timeInterval");
            Object isConfirmArrive = methodCall.argument("isConfirmArrive");
            Object storeId = methodCall.argument("storeId");
            Object scene = methodCall.argument("scene");
            // With no usable target, the threshold, the WGS target coordinates and the comparison
            // flag stay at zero or false.
            boolean compareWgsDistance = false;
            int targetDistanceThreshold = 0;
            double wgsLatitude = 0;
            double wgsLongitude = 0;
            double targetLatitude = MethodCallParser.getDoubleArgument(methodCall, "targetLatitude", 0);
            double targetLongitude = MethodCallParser.getDoubleArgument(methodCall, "targetLongitude", 0);
            int targetDis = MethodCallParser.getIntArgument(methodCall, "targetDistanceThreshold", 0);
            // All three values must be positive: latitude 31.2, longitude 121.5 and threshold 200
            // enable the target, while any negative coordinate, such as a western longitude, or a
            // zero threshold drops it.
            if (targetLatitude > 0 && targetLongitude > 0 && targetDis > 0) {
                // 有目标点时，将目标点转换为 WGS 坐标用于距离比较
                targetDistanceThreshold = targetDis;
                // gcjToWgs takes longitude before latitude, the reverse of the argument order used
                // elsewhere in this method.
                android.location.Location wgs = LocationUtil.gcjToWgs(targetLongitude, targetLatitude);
                wgsLongitude = wgs.getLongitude();
                wgsLatitude = wgs.getLatitude();
                compareWgsDistance = LocationUtil.isGcjDistanceCompareEnabled();
            }

            // Only an Integer is accepted; a missing value, or an integer too large for 32 bits
            // that the standard codec delivers as a Long, falls back to 2000 ms.
            int timeInterval = interval instanceof Integer ? (int) interval : 2000;
            boolean isConfirmArriveParam = isConfirmArrive instanceof Boolean ? (boolean) isConfirmArrive : false;
            // A storeId that is missing or not a number becomes 0, and a zero
            // storeId suppresses the arrival event.
            long storeIdParam = storeId instanceof Number ? ((Number) storeId).longValue() : 0;
            String sceneParam = scene != null ? scene.toString() : "";
            // A new client is created for every getLocation call and is not stopped here.
            LocationClient locationClient = new LocationClient(AppContext.getContext().getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationMode.Hight_Accuracy);
            option.setDistanceThreshold(targetDistanceThreshold);
            // The GCJ target is stored as received, and the WGS conversion of the same point is
            // stored separately below.
            option.setCompareGcjDistance(compareWgsDistance);
            option.setTargetGcjLatitude(targetLatitude);
            option.setTargetGcjLongitude(targetLongitude);
            option.setTargetLatitude(wgsLatitude);
            option.setTargetLongitude(wgsLongitude);
            option.setBusinessScene(sceneParam);
            option.setGpsFirst(MethodCallParser.getBooleanArgument(methodCall, "gpsFirst", false));
            // Zero selects the latest one-shot fix; any other value, including a negative one,
            // requests a one-shot fix with that interval.
            if (timeInterval == 0) {
                option.setOnceLocationLatest(true);
            } else {
                option.setOnceLocation(true);
                option.setTimeInterval(timeInterval);
            }
            locationClient.setOption(option);
            // Effectively final copies are needed so the lambda can capture these values.
            long finalTimeInterval = timeInterval;
            boolean finalIsConfirmArriveParam = isConfirmArriveParam;
            // The Flutter result is completed only inside this callback, so the Dart future stays
            // pending until the client delivers a location or null.
            locationClient.addCallback((location) -> handleLocationResult(sceneParam, result,
                    finalIsConfirmArriveParam, storeIdParam, finalTimeInterval, location));
            locationClient.start();
        } else if ("markArrival".equalsIgnoreCase(methodCall.method)) {
            Map<String, String> map = new HashMap<>();
            // Each value is cast to String on insertion; a non-String value throws and skips the
            // remaining keys, while keys already added are kept and still reported.
            try {
                map.put("result", methodCall.argument("result"));
                map.put("allCount", methodCall.argument("allCount"));
                map.put("arriveCount", methodCall.argument("arriveCount"));
            } catch (ClassCastException ignore) {
            }
            ReportMarmotHelper.newMarmot2("operation").setEvent("markArrive").setTags(map).report();
            result.success("");
        } else if ("checkLocationPermission".equals(methodCall.method)) {
            // 返回码：1 无定位权限，2 定位服务未开启，3 非高精度定位模式，0 正常
            Activity activity = activityHolder.getActivity();
            PermissionApi permissionApi = ModuleApi.get(PermissionApi.class);
            // A missing location permission returns 1 before any service or mode check is made.
            if (!permissionApi.checkPermission(activityHolder.getActivity(), PermissionNames.LOCATION)) {
                result.success(1);
            } else {
                if (!LocationUtils.isLocationServiceEnabled(activity)) {
                    result.success(2);
                } else {
                    boolean isLocationMode3 = false;
                    // The mode is read only up to Android P; on later versions the flag stays
                    // false and a device with the service enabled gets 0.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        isLocationMode3 = LocationUtils.getLocationMode(activity) < Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                    }
                    if (isLocationMode3) {
                        // Since this branch already requires SDK ≤ P, the test matches only SDK 28
                        // on EMUI: a low-accuracy mode there returns 0, while the same mode on SDK
                        // 27 returns 3.
                        if (RomUtil.isEmui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            result.success(0);
                        } else {
                            result.success(3);
                        }
                    } else {
                        result.success(0);
                    }
                }
            }
        } else if ("openLocationPermission".equals(methodCall.method)) {
            // The opener receives the result and must reply itself; this branch returns without
            // replying.
            permissionOpener.open(result);

        } else {
            // Unknown methods succeed with an empty string rather than reporting "not
            // implemented".
            result.success("");
        }
    }

    /**
     * Returns null when args is not a Map, when taskInfo is missing or not a Map, or when taskInfo
     * has no wid key. A wid that is present but cannot be parsed becomes 0, and the other fields
     * default to trackScene 0, taskId "" and reportEndMills -1.
     */
    private TaskMeta parseTaskMeta(Object args) {
        if (!(args instanceof Map)) {
            return null;
        }
        Object taskInfo = ((Map) args).get("taskInfo");
        if (taskInfo instanceof Map) {
            Map map = (Map) taskInfo;
            if (!map.containsKey("wid")) {
                return null;
            }

            long wid = BoolIntParser.parseLong(map.get("wid"), 0);
            long orgType = BoolIntParser.parseLong(map.get("orgType"), 0);
            TaskMeta taskMeta = new TaskMeta();
            taskMeta.setWid(wid);
            taskMeta.setOrgType(orgType);
            taskMeta.setTrackScene(BoolIntParser.parseInt(map.get("trackScene"), 0));
            taskMeta.setTaskId(BoolIntParser.parseString(map.get("taskId"), ""));
            taskMeta.setReportEndMills(BoolIntParser.parseLong(map.get("reportEndMills"), -1));
            taskMeta.setLongMap(MethodCallParser.parseLongMap(map.get("intExtra")));
            taskMeta.setStringMap(MethodCallParser.parseStringMap(map.get("extra")));
            return taskMeta;
        }
        return null;
    }

    /**
     * Builds the tags for the getLocation analytics event: the caller's map is copied first, so
     * keys set later in this method overwrite any caller key with the same name.
     */
    private void reportLocationEvent(@Nullable Location location, boolean isConfirmArrive,
                                     Map<String, String> map, long interval) {
        Map<String, String> marmotMap = new HashMap<>();
        if (map != null) {
            marmotMap.putAll(map);
        }
        // The result tag is "true" when no location was obtained, so it marks a failure, not a
        // success.
        marmotMap.put("result", String.valueOf(location == null));
        marmotMap.put("isConfirmArrive", String.valueOf(isConfirmArrive));
        marmotMap.put("timeInterval", String.valueOf(interval));
        // On failure, the tags record the permission, the service state and the location mode to
        // show why no fix arrived.
        if (location == null) {
            Context context = AppContext.getContext();
            marmotMap.put("isPermissionEnabled",
                    String.valueOf(LocationUtils.hasLocationPermission(context)));
            marmotMap.put("isProviderEnabled",
                    String.valueOf(LocationUtils.isLocationServiceEnabled(context)));
            marmotMap.put("locationMode",
                    String.valueOf(LocationUtils.getLocationMode(AppContext.getContext())));
        } else {
            // The full location string is attached only for a coarse fix (accuracy over 100) or a
            // stale one (more than 10 000 ms older than now).
            if (location.getAccuracy() > 100) {
                marmotMap.put("locationInfo", location.toString());
            } else if ((System.currentTimeMillis() - location.getTime()) > 10000) {
                marmotMap.put("locationInfo", location.toString());
            }
            marmotMap.put("isUseGps", String.valueOf(location.isUseGps()));
            marmotMap.put("provider", String.valueOf(location.getProvider()));
            marmotMap.put("longitude", String.valueOf(location.getLongitude()));
            marmotMap.put("latitude", String.valueOf(location.getLatitude()));
            marmotMap.put("accuracy", String.valueOf(location.getAccuracy()));
            marmotMap.put("useTime", String.valueOf(location.getUseTime()));
            marmotMap.put("fingerPrintType", location.getFingerPrintType());
            // useTime is bucketed; between 2001 and 10000 ms integer division by 2000 gives the
            // multiplier, so 4500 ms gives "2s X2" and 10000 ms gives "2s X5".
            if (location.getUseTime() < 0) {
                marmotMap.put("userTimeLevel", "<0");
            } else if (location.getUseTime() < 100) {
                marmotMap.put("userTimeLevel", "<100ms");
            } else if (location.getUseTime() < 500) {
                marmotMap.put("userTimeLevel", "<500ms");
            } else if (location.getUseTime() < 1000) {
                marmotMap.put("userTimeLevel", "<1s");
            } else if (location.getUseTime() <= 2000) {
                marmotMap.put("userTimeLevel", "1-2s");
            } else if (location.getUseTime() <= 10000) {
                marmotMap.put("userTimeLevel", "2s X" + location.getUseTime() / 2000);
            } else {
                marmotMap.put("userTimeLevel", ">10s");
            }
        }
        ReportMarmotHelper.newMarmot2("operation").setEvent("getLocation").setTags(marmotMap).report();
    }

    /**
     * Passes everything unchanged to reportLocationEvent.
     */
    private void reportLocation(@Nullable Location location, boolean isConfirmArrive,
                                Map<String, String> map, long interval) {
        reportLocationEvent(location, isConfirmArrive, map, interval);
    }

    /**
     * Replies with the location serialised by Gson, or with an empty string when location is null.
     * The arrival event and the timing send happen only for a non-null fix, and the analytics
     * report is always sent after the reply, failures included.
     */
    private void handleLocationResult(String scene, @NonNull MethodChannel.Result result,
                                      boolean isConfirmArrive, long storeId,
                                      long interval,
                                      @Nullable Location location) {
        Log.d("FlutterLocationTrackPlugin", "getLocation scene=%s, location = %s", scene, (location != null) ? location.toFormatString() : "null");
        if (location != null) {
            result.success(new Gson().toJson(location));
            // The arrival event needs both the confirm flag and a non-zero store id; a missing or
            // non-numeric storeId was already turned into 0 and so suppresses it.
            if (isConfirmArrive && storeId != 0) {
                PageEventBus.getInstance().dispatch(new LocationEvent(location, 1, storeId));
            }

            TimingLocationSender.getInstance().sendTimingLocation(location, false);
        } else {
            result.success("");
        }
        // The scene tag is always added, and is an empty string when Flutter supplied none.
        Map<String, String> map = new HashMap<>();
        map.put("scene", scene);
        reportLocation(location, isConfirmArrive, map, interval);
    }
}
