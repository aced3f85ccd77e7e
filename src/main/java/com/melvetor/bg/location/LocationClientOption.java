/*
 * A Serializable set of request options that a client sends to LocationService, which reads it
 * from the message bundle under "location_option". The setters enforce two rules: turning on
 * onceLocationLatest forces onceLocation to true, and the interval has a floor of 1000 ms.
 * isGpsFirst combines the stored flag with a remote-config switch, so its result can change
 * without any setter call. traceId defaults to the creation time in milliseconds, as a string.
 */
package com.melvetor.bg.location;

import androidx.annotation.Keep;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.Serializable;

@Keep
public class LocationClientOption implements Serializable {
    /**
     * 定位Provider
     */
    @Deprecated
    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    /**
     * 是否仅定位一次
     */
    @Deprecated
    private boolean onceLocation = false;

    /**
     * 尽可能地定位一次
     */
    private boolean onceLocationLatest = false;
    /**
     * 定位间隔
     */
    long timeInterval = 2000L;

    /**
     * 业务Id
     */
    private String businessId;

    /**
     * 业务的场景
     */
    private String businessScene;

    private boolean compareGcjDistance;
    private double targetGcjLatitude;
    private double targetGcjLongitude;
    private double targetLatitude;
    private double targetLongitude;
    private int distanceThreshold;
    private boolean isForceConsumerFullTime;
    private boolean enablePddLocation = true;
    private boolean limitApSize = false;
    private boolean gpsFirst = false;
    /**
     * Defaults to the millisecond clock as text at construction time; two options created in the
     * same millisecond share it unless setTraceId is called.
     */
    private String traceId = String.valueOf(System.currentTimeMillis());

    public LocationClientOption() {

    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        // While onceLocationLatest is true, onceLocation cannot be cleared: setOnceLocation(false)
        // still stores true. To clear it, first call setOnceLocationLatest(false) and then
        // setOnceLocation(false).
        if (isOnceLocationLatest()) {
            this.onceLocation = true;
        } else {
            this.onceLocation = onceLocation;
        }
    }

    public boolean isOnceLocationLatest() {
        return onceLocationLatest;
    }

    public void setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        // Setting false leaves onceLocation at whatever it was, so an earlier forced true remains.
        if (onceLocationLatest) {
            setOnceLocation(true);
        }
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    /**
     * 设置连续定位间隔
     *
     * @param timeInterval
     */
    public void setTimeInterval(long timeInterval) {
        // Values below 1000 ms, including 0 and negatives, become 1000: 500 gives 1000, while 3000
        // stays 3000.
        if (timeInterval < 1000) {
            this.timeInterval = 1000L;
        } else {
            this.timeInterval = timeInterval;
        }
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessScene() {
        return businessScene;
    }

    public void setBusinessScene(String businessScene) {
        this.businessScene = businessScene;
    }

    public boolean isCompareGcjDistance() {
        return compareGcjDistance;
    }

    /**
     * Some setters return this for chaining and others return void, so a chain cannot pass through
     * the void ones.
     */
    public LocationClientOption setCompareGcjDistance(boolean compareGcjDistance) {
        this.compareGcjDistance = compareGcjDistance;
        return this;
    }

    public double getTargetGcjLatitude() {
        return targetGcjLatitude;
    }

    public LocationClientOption setTargetGcjLatitude(double targetGcjLatitude) {
        this.targetGcjLatitude = targetGcjLatitude;
        return this;
    }

    public double getTargetGcjLongitude() {
        return targetGcjLongitude;
    }

    public LocationClientOption setTargetGcjLongitude(double targetGcjLongitude) {
        this.targetGcjLongitude = targetGcjLongitude;
        return this;
    }

    public double getTargetLatitude() {
        return targetLatitude;
    }

    public void setTargetLatitude(double targetLatitude) {
        this.targetLatitude = targetLatitude;
    }

    public double getTargetLongitude() {
        return targetLongitude;
    }

    public void setTargetLongitude(double targetLongitude) {
        this.targetLongitude = targetLongitude;
    }

    public int getDistanceThreshold() {
        return distanceThreshold;
    }

    public void setDistanceThreshold(int distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public boolean isForceConsumerFullTime() {
        return isForceConsumerFullTime;
    }

    public void setForceConsumerFullTime(boolean forceConsumerFullTime) {
        isForceConsumerFullTime = forceConsumerFullTime;
    }

    public boolean isEnablePddLocation() {
        return this.enablePddLocation;
    }

    public void setEnablePddLocation(boolean enablePddLocation) {
        this.enablePddLocation = enablePddLocation;
    }

    public void setLimitApSize(boolean limitApSize) {
        this.limitApSize = limitApSize;
    }

    public boolean isLimitApSize() {
        return this.limitApSize;
    }

    public LocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public boolean isGpsFirst() {
        // Both conditions must hold: the stored flag, and the flow-control check on
        // "location.gps_first_enabled" with true as the second argument. The remote config is
        // queried again on every call.
        return gpsFirst && ModuleApi.getApi(RemoteConfigApi.class).isFlowControl("location.gps_first_enabled", true);
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }
}
