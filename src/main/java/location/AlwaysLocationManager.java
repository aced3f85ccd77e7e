package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.config6.AppContext;
import app.location2.LocationProvider;
import app.location2.NetworkLocationProvider;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.helper.config.bizconfig.LocationReportConfig;
import com.melvetor.bg.location.LocationCache;
import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.report.WifiStationReporter;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import servertime.ServerTimeSync;

import app.thread.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 持续定位
 */
public class AlwaysLocationManager implements LocationListener {
    private final LocationManager locationManager;
    private final LocationProvider locationStrategy;
    private final String logTag = "GPSORBIT_AlwaysLocationManagerProxy";
    private static volatile AlwaysLocationManager instance;

    private LocationCache locationDataProvider;
    private long prevLocationTime;
    private long lastLocationTime;
    private long serverTime;

    private final ConcurrentHashMap<LocationCallback, CountDownTimer> timers = new ConcurrentHashMap<>();
    private boolean watching = false;
    private int enabledProviderFlags = 0;
    private boolean firstTickSkipped = false;

    /**
     * Double-checked lazy singleton. The volatile field keeps a partly constructed instance from
     * being seen.
     */
    public static AlwaysLocationManager getInstance() {
        if (instance == null) {
            synchronized (AlwaysLocationManager.class) {
                if (instance == null) {
                    instance = new AlwaysLocationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Flags for a device with GPS and network providers: 1 | 2 | 8 = 11. Flag 8 is always set.
     */
    private AlwaysLocationManager() {
        locationManager = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = locationManager.getAllProviders();
        // 位标记: 1 gps, 2 network, 4 passive, 8 内置网络定位
        if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
            enabledProviderFlags |= 1;
        }
        if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            enabledProviderFlags |= 2;
        }
        if (allProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
            enabledProviderFlags |= 4;
        }

        enabledProviderFlags |= 8;
        Log.d(logTag, "mEnableProviderFlags = %s", enabledProviderFlags);

        locationStrategy = NetworkLocationProvider.getInstance();

        // 定位数据缓存
        locationDataProvider = LocationCenter.getInstance().getLocationCache();
    }

    /**
     * With no prior fix, both timestamps start at now, so the first reported use time is 0.
     */
    private void addListener(LocationClientOption lastOption, final LocationCallback locationListener) {
        if (locationListener == null) {
            return;
        }
        Log.d(logTag, "add listener %s", locationListener.hashCode());
        if (prevLocationTime == 0 && lastLocationTime == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            prevLocationTime = currentTimeMillis;
            lastLocationTime = currentTimeMillis;
        }
        // The default tick interval is 6000 ms. The option's interval replaces it when an option
        // is given.
        long intervalMillis = 6000;
        if (lastOption != null) {
            intervalMillis = lastOption.getTimeInterval();
        }

        // Runs for 12 h (43,200,000 ms), then onFinish unregisters the listener. CountDownTimer
        // ticks on the Looper of the thread that creates it.
        CountDownTimer timer = new CountDownTimer(12 * 60 * 60 * 1000, intervalMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                // CountDownTimer fires onTick right at start, and that tick is dropped. The flag
                // is shared by all timers, so after each addListener only one tick in total is
                // skipped.
                if (!firstTickSkipped) {
                    Log.d(logTag, "countDownTimer onTick ignore firstTime");
                    firstTickSkipped = true;
                    return;
                }
                notifyListener(lastOption, locationListener);
            }

            @Override
            public void onFinish() {
                removeListener(locationListener);
                Log.d(logTag, "countDownTimer finish " + locationListener.hashCode());
            }
        };
        firstTickSkipped = false;
        timer.start();
        timers.put(locationListener, timer);
    }

    /**
     * Once no timers remain, even after a null or unknown listener, system updates stop and
     * watching resets. The next startLocate then requests them again.
     */
    private void removeListener(final LocationCallback locationListener) {
        if (locationListener != null) {
            if (timers.containsKey(locationListener)) {
                CountDownTimer countDownTimer = timers.get(locationListener);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                Log.d(logTag, "remove listener %s", locationListener.hashCode());
                timers.remove(locationListener);
            } else {
                Log.i(logTag, "not register but to unregister %s", locationListener.hashCode());
            }
        }
        if (timers.size() <= 0) {
            Log.d(logTag, "remove updates");
            locationManager.removeUpdates(this);
            locationStrategy.removeLocationListener(this);
            watching = false;
        }
    }

    private void notifyListener(LocationClientOption lastOption, LocationCallback locationListener) {
        if (locationListener != null) {
            Log.d(logTag, "sendLocationToListener " + locationListener.hashCode());
            // 查询策略
            String businessScene = "timing_track_report";
            if (lastOption != null) {
                businessScene = lastOption.getBusinessScene();
            }
            // Reads from the cache and does not wait for a new fix. Each tick reports the best
            // cached location at that moment.
            Location location = locationDataProvider.getBestLocation(businessScene, lastOption);
            com.melvetor.bg.location.Location locationResult = com.melvetor.bg.location.Location.from(location);
            if (locationResult != null) {
                locationResult.setGetTime(System.currentTimeMillis());
                if (lastOption != null) {
                    locationResult.setTraceId(lastOption.getTraceId());
                }
                // 记录的当前位置以及上一次位置 的时间差
                locationResult.setUseTime(lastLocationTime - prevLocationTime);

                String provider = location.getProvider();
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    // 是否是GPS定位
                    locationResult.setUseGps(true);
                } else {
                    locationResult.setUseGps(false);
                }
                // 是否有速度
                locationResult.setCanHasSpeed(location.hasSpeed());
                // 是否判断距离
                locationResult.setHitDistanceThreshold(false);

                // 获取时间
                Bundle extras = location.getExtras();
                // This replaces the tick time with the receive time stamped in onLocationChanged,
                // when the location carries one.
                if (extras != null && extras.containsKey("getTime")) {
                    locationResult.setGetTime(extras.getLong("getTime"));
                }
                // 位置compare 结果
                if (extras != null && extras.containsKey("compareResult")) {
                    locationResult.setCompareResult(extras.getString("compareResult"));
                }
            }
            // The callback is called on every tick, with null when no location could be converted.
            locationListener.onLocationResult(locationResult);
        }
    }

    /**
     * 一直监听位置
     * @param option 一直监听体现在单次回调的间隔上 参照interval
     * @param locationListener 回调方法的回调函数
     */
    public void startLocate(@NonNull LocationClientOption option, @NonNull LocationCallback locationListener, @NonNull LocationReportConfig.TimingReportConfig timingReportConfig) {
        if (locationListener == null) {
            Log.i(logTag, "locationListener null");
            return;
        }
        Log.d(logTag, "startLocate " + locationListener.hashCode());
        // The timer is registered before the watching and permission checks. Without permission
        // the listener still gets cached results on each tick.
        addListener(option, locationListener);
        // Provider requests are made once for all listeners. The config passed by later callers
        // does not change the running requests.
        if (watching) {
            Log.d(logTag, "is watching return");
            return;
        }

        if (ContextCompat.checkSelfPermission(AppContext.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(AppContext.getContext().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LocationCenter.getInstance().reportFailure("startLocate");
            Log.i(logTag, "startWatchLocation failed ,no permission");
            return;
        } else {
            try {
                // 使用配置的时间, 距离
                long locationMinTime = timingReportConfig.alwaysMinTimeMs;
                float locationMinDistance = timingReportConfig.alwaysMinDistanceM;

                if ((enabledProviderFlags & 1) == 1) {
                    Log.d(logTag, "request gps provider");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationMinTime, locationMinDistance, this);
                }
                if ((enabledProviderFlags & 2) == 2) {
                    Log.d(logTag, "request network provider");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationMinTime, locationMinDistance, this);
                }
                if ((enabledProviderFlags & 4) == 4) {
                    Log.d(logTag, "request passive provider");
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, locationMinTime, locationMinDistance, this);
                }

                if ((enabledProviderFlags & 8) == 8 && option.isEnablePddLocation()) {
                    Log.d(logTag, "request acme_network provider");
                    locationStrategy.addLocationListener(this);
                }

                // Set only after every request succeeded. If a request throws, the next
                // startLocate tries again.
                watching = true;
            } catch (Throwable e) {
                Log.e(logTag, "start watch location failed", e);
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).module("no_location").errorCode(3).errorMsg("startLocate,"+ e.getMessage()).report();
            }
        }
    }

    /**
     * 停止定位
     * @param locationListener 移除的listener
     */
    public void stopLocate(@NonNull LocationCallback locationListener) {
        if (locationListener != null) {
            Log.d(logTag, "stop locate " + locationListener.hashCode());
            removeListener(locationListener);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (location == null) {
            Log.d(logTag, "onLocationChanged location = null");
            return;
        }
        // Shifted before stamping the new time, so prev and last always hold the two most recent
        // fixes.
        prevLocationTime = lastLocationTime;
        lastLocationTime = System.currentTimeMillis();
        serverTime = ServerTimeSync.getInstance().getCurrentServerTime();
        if (location.getTime() <= 0) {
            Log.w(logTag, "onLocationChanged location.getTime() <= 0");
            // This local shadows the field. The field keeps the ServerTimeSync value set above.
            long serverTime = ModuleApi.get(CommonApi.class).getServerTime();
            location.setTime(serverTime);
        }
        if (Float.isNaN(location.getAccuracy())) {
            Log.w(logTag, "accuracy is nan");
            // NaN accuracy is replaced with 100 m, so later comparisons by accuracy do not see
            // NaN.
            location.setAccuracy(100);
        }

        // Vertical accuracy exists from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Float.isNaN(location.getVerticalAccuracyMeters())) {
                Log.w(logTag, "verticalAccuracy is nan");
                location.setVerticalAccuracyMeters(100);
            }
        }

        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The receive time is stamped before caching. notifyListener reads it back as the
        // location's get time.
        extras.putLong("getTime", System.currentTimeMillis());
        location.setExtras(extras);
        locationDataProvider.add(location);
        // 仅上报系统 gps 与 network 定位结果
        boolean shouldOpen = locationStrategy instanceof NetworkLocationProvider
                && (LocationManager.GPS_PROVIDER.equals(location.getProvider())
                || LocationManager.NETWORK_PROVIDER.equals(location.getProvider()));
        if (shouldOpen) {

            // Reporting runs on a background executor so the location callback thread is not
            // blocked. Passive and other providers are never reported.
            BackgroundExecutor.getInstance().execute(() -> reportLocation(location));
        }
        Log.d(logTag, "onLocationChanged location = %s, mTime=%s", location.toString(), location.getTime());
    }

    private static void reportLocation(Location location) {
        WifiStationReporter.reportLocation(location);
    }

    /**
     * This is the ServerTimeSync time taken at the most recent fix, and 0 before any fix.
     */
    public long getLastServerTime() {
        return serverTime;
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        Log.d(logTag, "onProviderDisabled %s", provider);
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        Log.d(logTag, "onProviderEnabled %s", provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(logTag, "onStatusChanged %s,%d", provider, status);
    }

    public interface LocationCallback {
        void onLocationResult(@Nullable com.melvetor.bg.location.Location location);
    }
}
