/*
 * Serves one location request for a client reached through a Messenger. start first checks cached
 * fixes. In once-latest mode it sends the best cached fix at once. Otherwise it sends the first
 * cached fix within the distance threshold of the target, and failing that it arms a countdown
 * that sends the best cached fix when the interval ends. onLocationChanged handles live fixes: a
 * fix within the threshold is sent at once, and when no threshold is set an accurate GPS or
 * network fix triggers sending the best cached fix. Each distance check uses GCJ coordinates when
 * that comparison applies, and the plain latitude/longitude check otherwise.
 */
package app.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.LocationTransformResult;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.List;

import location.LocationCenter;

public class LocationTask {
    private final Messenger messenger;
    private final LocationClientOption locationOption;
    /**
     * Non-null only while a countdown is armed; cancelTimer nulls it after cancelling.
     */
    private CountDownTimer timer;
    /**
     * Set only by start and called by every send, so start must run before any live fix is passed
     * to onLocationChanged.
     */
    private LocationCallback callback;
    /**
     * Base time for the useTime sent with each location and for gpsTime.
     */
    private long startTime;
    private boolean started;
    /**
     * usedGps and hasSpeed are sticky: once a GPS fix or a fix with speed arrives they stay true
     * and are reported on every later send.
     */
    private boolean usedGps = false;
    private boolean hasSpeed = false;
    private long gpsTime = 0;

    public LocationTask(@NonNull Messenger messenger, @NonNull LocationClientOption option) {
        this.messenger = messenger;
        this.locationOption = option;
    }

    /**
     * 距离过滤
     *
     * @param location 最新的定位信息
     * @return 是否满足距离过滤
     */
    private boolean checkDistance(Location location) {
        int distanceThreshold = locationOption.getDistanceThreshold();
        double targetLatitude = locationOption.getTargetLatitude();
        double targetLongitude = locationOption.getTargetLongitude();

        // A latitude or longitude of exactly 0 counts as an invalid fix, so such a fix never
        // passes the filter.
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            Log.debug("GPSORBIT_LocationTask", "checkDistance Failed,reason: location is invalid, targetLatitude=%s,targetLongitude=%s,distanceThreshold=%s",
                    targetLatitude, targetLongitude, distanceThreshold);
            return false;
        }

        // The filter only applies with a positive threshold, positive target coordinates and no
        // force-full-time flag; otherwise this returns false and no fix counts as a hit.
        boolean ret = distanceThreshold > 0 && targetLatitude > 0 && targetLongitude > 0 && !locationOption.isForceConsumerFullTime();
        if (ret) {
            int distance = LocationUtil.distanceMeters(targetLongitude, targetLatitude, location.getLongitude(), location.getLatitude());
            // With a threshold of 100, a computed distance of 80 passes; 120 fails and is logged.
            ret = distance <= distanceThreshold;
            if (!ret) {
                Log.debug("GPSORBIT_LocationTask", "checkDistance Failed,reason: distance = %s > %s, targetLatitude=%s,targetLongitude=%s", distance, distanceThreshold, targetLatitude, targetLongitude);
            }
        }
        return ret;

    }

    /**
     * 当外部配置了GCJ02坐标系，需要以GCJ02坐标系为准
     */
    private Boolean checkGcjDistance(Location location) {
        try {
            if (!LocationUtil.isGcjDistanceCompareEnabled() || !locationOption.isCompareGcjDistance()) {
                return null;
            }

            LocationTransformResult transformResult = null;
            if (location != null) {
                // Transform results are looked up by the Location's hashCode, and the cast is
                // needed because the map's values come back untyped.
                transformResult = (LocationTransformResult) LocationCenter.getInstance().getTransformResults().get(location.hashCode());
            }

            if (transformResult == null || transformResult.getGcjLatitude() == 0 || transformResult.getGcjLongitude() == 0) {
                Log.warn("GPSORBIT_LocationTask", "checkGcjDistance invalid, transformResult=" + transformResult);
                return null;
            }
            return checkGcjDistanceResult(location, transformResult);
        } catch (Exception e) {
            Log.errorWithThrowable("GPSORBIT_LocationTask", "checkGcjDistance", e);
        }
        return null;
    }

    /**
     * Applies the same gates and threshold as checkDistance, but measures from the target's GCJ
     * coordinates to the fix's transformed GCJ coordinates. It repeats the null and zero checks so
     * it also holds up when called on its own.
     */
    private boolean checkGcjDistanceResult(Location location, LocationTransformResult transformResult) {
        int distanceThreshold = locationOption.getDistanceThreshold();
        double targetLatitude = locationOption.getTargetGcjLatitude();
        double targetLongitude = locationOption.getTargetGcjLongitude();
        if (location == null) {
            Log.debug("GPSORBIT_LocationTask", "checkGcjDistance Failed,reason: location == null, targetLatitude=%s,targetLongitude=%s,distanceThreshold=%s",
                    targetLatitude, targetLongitude, distanceThreshold);
            return false;
        }
        if (transformResult == null || transformResult.getGcjLatitude() == 0 || transformResult.getGcjLongitude() == 0) {
            Log.debug("GPSORBIT_LocationTask", "checkGcjDistance Failed,reason: transformResult is invalid, targetLatitude=%s,targetLongitude=%s,distanceThreshold=%s",
                    targetLatitude, targetLongitude, distanceThreshold);
            return false;
        }

        boolean ret = distanceThreshold > 0 && targetLatitude > 0 && targetLongitude > 0 && !locationOption.isForceConsumerFullTime();
        if (ret) {
            int distance = LocationUtil.distanceMeters(targetLongitude, targetLatitude, transformResult.getGcjLongitude(), transformResult.getGcjLatitude());
            ret = distance <= distanceThreshold;
            if (!ret) {
                Log.debug("GPSORBIT_LocationTask", "checkGcjDistance Failed,reason: distance = %s > %s, targetLatitude=%s,targetLongitude=%s", distance, distanceThreshold, targetLatitude, targetLongitude);
            }
        }
        return ret;
    }


    private void sendLocation(Location location, boolean hitDistanceThreshold, boolean gcjComputeDistance) {

        try {
            // The timer is cancelled first so a countdown that is still armed cannot send a second
            // location after this one.
            cancelTimer();
            // The callback is told before the message goes out, and it receives the same messenger
            // the message is sent through.
            callback.onReady(messenger);

            com.melvetor.bg.location.Location bgLocation = com.melvetor.bg.location.Location.from(location);
            if (bgLocation != null) {
                // The receive time defaults to now and is replaced below by a "getTime" extra when
                // the fix carries one.
                bgLocation.setGetTime(System.currentTimeMillis());
                bgLocation.setTraceId(locationOption.getTraceId());
                // Elapsed ms since start; started at 1000 and sent at 3500 gives 2500.
                bgLocation.setUseTime(System.currentTimeMillis() - startTime);
                bgLocation.setUseGps(usedGps);
                bgLocation.setCanHasSpeed(hasSpeed);
                bgLocation.setHitDistanceThreshold(hitDistanceThreshold);
                bgLocation.setGcjComputeDistance(gcjComputeDistance);
                // This reads the extras of the Android fix, so location must be non-null whenever
                // the conversion above returned a non-null result.
                Bundle bundle = location.getExtras();
                if (null != bundle && bundle.containsKey("getTime")) {
                    long localGetLocationTime = bundle.getLong("getTime");
                    bgLocation.setGetTime(localGetLocationTime);
                }
            }


            // The message is taken from the pool and sent even when the conversion returned null,
            // in which case the parcelable is null.
            Message message = Message.obtain();
            message.what = 1005;
            Bundle bundle = new Bundle();

            //基础库定位使用bgLocation，不论是什么定位客户端都使用bgLocation 作为传递信息
            bundle.putParcelable("location_key", bgLocation);
            message.setData(bundle);
            messenger.send(message);
        } catch (RemoteException e) {
            Log.errorWithThrowable("GPSORBIT_LocationTask", "on location failed", e);
        }
    }

    private void startTimer() {
        // Any earlier countdown is cancelled so two timers can never both fire a send.
        if (timer != null) {
            timer.cancel();
        }
        final long timeInterval = locationOption.getTimeInterval();
        // Total and tick intervals are equal, so onTick is irrelevant and the timer fires once: an
        // interval of 5000 sends after about 5 s.
        timer = new CountDownTimer(timeInterval, timeInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing
            }

            @Override
            public void onFinish() {
                Location location = LocationUtil.getBestLocation(LocationCenter.getInstance().getCachedLocations(),
                        locationOption.getBusinessScene(), locationOption);
                // A timeout sends the best cached fix with both hit flags false, because it was
                // not chosen by distance.
                sendLocation(location, false, false);
            }
        }.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onLocationChanged(@NonNull Location location) {
        // The provider is checked on every fix, and gpsTime is the time from start to the most
        // recent GPS fix.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            usedGps = true;
            long curTime = System.currentTimeMillis();
            gpsTime = curTime - startTime;
        }
        if (location.hasSpeed()) {
            hasSpeed = true;
        }

        // When the GCJ comparison applies but fails, the plain distance check is skipped and
        // handling goes on to the rules below.
        Boolean gcjRet = checkGcjDistance(location);
        if (gcjRet != null) {
            if (gcjRet) {
                sendLocation(location, true, true);
                return;
            }
        } else if (checkDistance(location)) {
            sendLocation(location, true, false);
            return;
        }

        // In GPS-first mode a non-GPS fix that missed the threshold ends here without being sent.
        if (locationOption.isGpsFirst() && !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return;
        }

        // The accuracy rule below only applies when no distance threshold is configured and
        // force-full-time is off.
        if (locationOption.getDistanceThreshold() == 0 && !locationOption.isForceConsumerFullTime()) {

            // Accuracy must be in (0, 50] metres: a network fix at 30 qualifies, while one at 80
            // or with no accuracy (0) does not.
            if (location.getAccuracy() > 0 && location.getAccuracy() <= 50) {
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) ||
                        LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {

                    // The live fix is replaced by the best cached fix, so what gets sent may be a
                    // different, older location.
                    location = LocationUtil.getBestLocation(LocationCenter.getInstance().getCachedLocations(), locationOption.getBusinessScene(), locationOption);
                    sendLocation(location, false, false);
                }
            }
        }

    }

    public void start(@NonNull LocationCallback callback) {
        // A second start is ignored even after stop, because started is never reset.
        if (this.started) {
            // 任务已开始
            return;
        }

        this.startTime = System.currentTimeMillis();
        this.started = true;
        this.callback = callback;
        boolean needStartTimer = true;

        // Once-latest mode answers from the cache at once and skips both the distance scan and the
        // timer.
        if (locationOption.isOnceLocationLatest()) {
            // 取客户端缓存定位
            Location location = LocationUtil.getBestLocation(
                    LocationCenter.getInstance().getCachedLocations(),
                    locationOption.getBusinessScene(),
                    locationOption
            );
            sendLocation(location, false, false);

            needStartTimer = false;
        }

        if (needStartTimer) {
            // 距离阈值过滤
            List<Location> locations = LocationCenter.getInstance().getCachedLocations();
            // Cached fixes are scanned in list order, and the first one passing the GCJ or plain
            // check is sent, which ends the scan.
            for (Location location : locations) {
                boolean isCheckSuc = false;
                Boolean gcjRet = checkGcjDistance(location);
                if (gcjRet != null) {
                    if (gcjRet) {
                        sendLocation(location, true, true);
                        isCheckSuc = true;
                    }
                } else {
                    if (checkDistance(location)) {
                        sendLocation(location, true, false);
                        isCheckSuc = true;
                    }
                }
                if (isCheckSuc) {
                    needStartTimer = false;
                    break;
                }
            }
        }

        // The countdown is armed only when nothing has been sent yet.
        if (needStartTimer) {
            startTimer();
        }
    }

    /**
     * Stop only cancels the timer; started stays true, so start cannot run this task again.
     */
    public void stop() {
        cancelTimer();
    }

    /**
     * Called with the task's messenger just before each location message is sent.
     */
    public interface LocationCallback {
        void onReady(Messenger messenger);
    }

}
