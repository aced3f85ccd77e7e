/*
 * Holds one position fix as a parcelable value object, filled either field by field through its
 * setters or by copying an android.location.Location through from(). Besides the platform fields
 * it carries app data (GPS use, timing, distance-threshold hit, trace id) and a Wi-Fi fingerprint
 * type with a count of valid access points, read from the source's extras. isLocationWifiValid and
 * hasEnoughValidAp apply the same rule to a platform fix and to this object. Some setters return
 * this so they can be chained, while the rest return void.
 */
package com.melvetor.bg.location;

import android.location.LocationManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import xmg.mobilebase.putils.NumberUtils;

@Keep
public class Location implements Parcelable {
    public static final String FINGER_PRINT_TYPE_WIFI = "wifi";
    public static final String KEY_FINGER_PRINT_TYPE = "finger_print_type";
    public static final String KEY_VALID_AP_SIZE = "validApSize";

    /**
     * Rebuilds instances through the protected Parcel constructor, so it depends on that
     * constructor reading fields in the order writeToParcel writes them.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    //转换 Android Location类
    @Nullable
    public static Location from(@Nullable android.location.Location source) {
        // Copies a platform fix into a new instance and returns null for a null source.
        if(source == null) return null;

        Location target = new Location();
        target.setTime(source.getTime());
        target.setLatitude(source.getLatitude());
        target.setLongitude(source.getLongitude());
        // The provider must be set before setAltitude below, because setAltitude only stores the
        // altitude when the provider is already GPS; reversing these calls would leave mAltitude
        // empty.
        target.setProvider(source.getProvider());
        target.setAccuracy(source.getAccuracy());
        target.setAltitude(source.getAltitude());
        target.setHasSpeed(source.hasSpeed());
        target.setSpeed(source.getSpeed());
        target.setBearing(source.getBearing());
        // The three accuracy getters exist on the platform class only from API 26 (O); on older
        // devices these fields keep their 0.0f defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            target.setVerticalAccuracyMeters(source.getVerticalAccuracyMeters());
            target.setSpeedAccuracyMetersPerSecond(source.getSpeedAccuracyMetersPerSecond());
            target.setBearingAccuracyDegrees(source.getBearingAccuracyDegrees());
        }
        // Extras are optional. When they are absent, fingerPrintType stays null and validApSize
        // stays -1.
        if (source.getExtras() != null) {
            String fingerPrintType = source.getExtras().getString(KEY_FINGER_PRINT_TYPE);
            // An empty or missing type is skipped, so an earlier value is not overwritten with an
            // empty string.
            if (!TextUtils.isEmpty(fingerPrintType)) {
                target.setFingerPrintType(fingerPrintType);
            }
            // The access-point count arrives as a string in the extras and is parsed with -1
            // passed as the default.
            target.setValidApSize(NumberUtils.parseInt(source.getExtras().getString(KEY_VALID_AP_SIZE), -1));
        }
        return target;
    }

    /**
     * A null fix is rejected. A fix whose extras mark it as a Wi-Fi fingerprint passes only with
     * at least two valid access points, and any other fix passes. For example, type "wifi" with
     * "1" gives false, "wifi" with "3" gives true, and no extras gives true.
     */
    public static boolean isLocationWifiValid(@Nullable android.location.Location source) {
        if (source == null) {
            return false;
        }
        if (source.getExtras() != null) {
            String type = source.getExtras().getString(KEY_FINGER_PRINT_TYPE);
            if (FINGER_PRINT_TYPE_WIFI.equals(type)) {
                int size = NumberUtils.parseInt(source.getExtras().getString(KEY_VALID_AP_SIZE), -1);
                return size > 1;
            }
        }
        return true;
    }

    /**
     * 纬度
     */
    private double mLatitude = 0;
    /**
     * 经度
     */
    private double mLongitude = 0;
    /**
     * 高度
     */
    private String mAltitude = "";

    /**
     * Copied from the source's hasSpeed() in from(). speed is only meaningful when this is true.
     */
    private boolean hasSpeed = false;

    /**
     * Not set by from(); only changed through setCanHasSpeed.
     */
    private boolean canHasSpeed = false;

    private float speed = 0.0f;//速度，单位为 m/s

    private float bearing = 0.0f; // 航向，0-360

    /**
     * 位置精确度，单位：m
     */
    private float mHorizontalAccuracyMeters = 0;

    /**
     * These three accuracies are filled by from() only on API 26 and above, and none of them is
     * written to the Parcel.
     */
    private float verticalAccuracyMeters = 0.0f;

    private float speedAccuracyMetersPerSecond = 0.0f;

    private float bearingAccuracyDegrees = 0.0f;
    /**
     * gps地址下发时间
     */
    private long mTime;
    /**
     * 服务Provider
     */
    private String mProvider;

    /**
     * Fields from here down are app-level data that from() leaves at their defaults, except
     * fingerPrintType and validApSize.
     */
    private String compareResult;
    private boolean isUseGps;
    private long useTime;
    private long getGpsTime;
    private long getTime;
    /**
     * GCJ坐标计算距离
     * */
    private boolean gcjComputeDistance;
    private boolean isHitDistanceThreshold;
    private String fingerPrintType;
    /**
     * -1 means no count was read. Any value of 1 or less fails hasEnoughValidAp when the type is
     * Wi-Fi.
     */
    private int validApSize = -1;
    private String traceId;
    public Location() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Fields not read here, such as
     * speed, bearing and the flags, come back with their declared defaults.
     */
    protected Location(Parcel in) {
        mTime = in.readLong();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAltitude = in.readString();
        mHorizontalAccuracyMeters = in.readFloat();
        mProvider = in.readString();
        isUseGps = in.readByte() != 0;
        useTime = in.readLong();
        traceId = in.readString();
        getGpsTime = in.readLong();
        getTime = in.readLong();
        isHitDistanceThreshold = in.readByte() != 0;
        fingerPrintType = in.readString();

    }

    /**
     * Takes longitude first and latitude second, the reverse of the field order; swapping the
     * arguments silently swaps the coordinates.
     */
    public Location(double lng, double lat) {
        this.mLatitude = lat;
        this.mLongitude = lng;
    }

    public boolean isUseGps() {
        return isUseGps;
    }

    public void setUseGps(boolean useGps) {
        isUseGps = useGps;
    }

    public float getBearingAccuracyDegrees() {
        return bearingAccuracyDegrees;
    }

    public Location setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        return this;
    }

    public float getSpeedAccuracyMetersPerSecond() {
        return speedAccuracyMetersPerSecond;
    }

    public Location setSpeedAccuracyMetersPerSecond(float speedAccuracyMetersPerSecond) {
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
        return this;
    }

    public float getVerticalAccuracyMeters() {
        return verticalAccuracyMeters;
    }

    public Location setVerticalAccuracyMeters(float verticalAccuracyMeters) {
        this.verticalAccuracyMeters = verticalAccuracyMeters;
        return this;
    }

    public float getBearing() {
        return bearing;
    }

    public Location setBearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public float getSpeed() {
        return speed;
    }
    public boolean isHasSpeed() {
        return hasSpeed;
    }

    public Location setHasSpeed(boolean hasSpeed) {
        this.hasSpeed = hasSpeed;
        return this;
    }

    public boolean isCanHasSpeed() {
        return canHasSpeed;
    }

    public Location setCanHasSpeed(boolean canHasSpeed) {
        this.canHasSpeed = canHasSpeed;
        return this;
    }

    public Location setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    /**
     * Converts m/s to km/h by multiplying by 3.6, so 10 m/s gives 36.0.
     */
    public double getSpeedKmH() {
        return speed * 3.6;
    }

    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    public String getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(String compareResult) {
        this.compareResult = compareResult;
    }

    /**
     * Stores the altitude as a string, and only when the current provider equals "gps" ignoring
     * case. For other or null providers the call does nothing and mAltitude keeps its previous
     * value, initially "".
     */
    public void setAltitude(double altitude) {
        if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(mProvider)) {
            this.mAltitude = String.valueOf(altitude);
        }
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public String getAltitude() {
        return mAltitude;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public float getAccuracy() {
        return mHorizontalAccuracyMeters;
    }

    public void setAccuracy(float accuracy) {
        mHorizontalAccuracyMeters = accuracy;
    }

    /**
     * Treats a zero latitude or a zero longitude as unset, so (lat 0, lng 116.4) is invalid even
     * though a real fix can lie on the equator or the prime meridian.
     */
    public boolean isValid() {
        return !(mLatitude == 0 || mLongitude == 0);
    }

    public long getGetTime() {
        return getTime;
    }

    public void setGetTime(long getTime) {
        this.getTime = getTime;
    }

    public void setGetGpsTime(long getGpsTime) {
        this.getGpsTime = getGpsTime;
    }

    public boolean isGcjComputeDistance() {
        return gcjComputeDistance;
    }

    public Location setGcjComputeDistance(boolean gcjComputeDistance) {
        this.gcjComputeDistance = gcjComputeDistance;
        return this;
    }

    public boolean isHitDistanceThreshold() {
        return isHitDistanceThreshold;
    }

    public void setHitDistanceThreshold(boolean hitDistanceThreshold) {
        isHitDistanceThreshold = hitDistanceThreshold;
    }

    public String getFingerPrintType() {
        return fingerPrintType;
    }

    public void setFingerPrintType(String fingerPrintType) {
        this.fingerPrintType = fingerPrintType;
    }

    public int getValidApSize() {
        return validApSize;
    }

    public void setValidApSize(int validAPsSize) {
        this.validApSize = validAPsSize;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Same rule as isLocationWifiValid, applied to the stored fields: non-Wi-Fi or null types
     * pass, and Wi-Fi types need validApSize of 2 or more, so the default -1 fails.
     */
    public boolean hasEnoughValidAp() {
        if (!FINGER_PRINT_TYPE_WIFI.equals(this.fingerPrintType)) {
            return true;
        }
        return this.validApSize > 1;
    }

    /**
     * Builds a longer log line than toString, putting longitude and latitude together as "lng,lat"
     * and adding getTime.
     */
    public String toFormatString() {
        return "Location{" +
                "mTime=" + mTime +
                "getTime=" + getTime +
                ", mLongitude,mLatitude=" + mLongitude+','+mLatitude+
                ", mAltitude=" + mAltitude +
                ", mHorizontalAccuracyMeters=" + mHorizontalAccuracyMeters +
                ", mProvider='" + mProvider + '\'' +
                ", hasSpeed='" + hasSpeed + '\'' +
                ", mSpeed='" + speed + '\'' +
                ", isUseGps=" + isUseGps +
                ", useTime=" + useTime + "," +
                " getGpsTime=" + getGpsTime+
                ", fingerPrintType=" + fingerPrintType +
                ", validApSize=" + validApSize +
                ", isHitDistanceThreshold=" + isHitDistanceThreshold + "," +
                " traceId=" + traceId +
                '}';
    }

    /**
     * Lists latitude before longitude and quotes traceId, unlike toFormatString.
     */
    @Override
    public String toString() {
        return "Location{" +
                "mTime=" + mTime +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mAltitude=" + mAltitude +
                ", mHorizontalAccuracyMeters=" + mHorizontalAccuracyMeters +
                ", mProvider='" + mProvider + '\'' +
                ", isUseGps=" + isUseGps +
                ", hasSpeed='" + hasSpeed + '\'' +
                ", mSpeed='" + speed + '\'' +
                ", useTime=" + useTime +
                ", getGpsTime=" + getGpsTime +
                ", isHitDistanceThreshold=" + isHitDistanceThreshold +
                ", fingerPrintType=" + fingerPrintType +
                ", validApSize=" + validApSize +
                ", traceId='" + traceId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes thirteen fields, and the Parcel constructor must read them back in the same order;
     * adding a field means changing both at the same position. Booleans are written as one byte
     * each, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTime);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mAltitude);
        dest.writeFloat(mHorizontalAccuracyMeters);
        dest.writeString(mProvider);
        dest.writeByte((byte) (isUseGps ? 1 : 0));
        dest.writeLong(useTime);
        dest.writeString(traceId);
        dest.writeLong(getGpsTime);
        dest.writeLong(getTime);
        dest.writeByte((byte) (isHitDistanceThreshold ? 1 : 0));
        dest.writeString(fingerPrintType);
    }
}
