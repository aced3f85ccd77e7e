/*
 * Holds one report body that the reporter fills per track scene and sends as JSON through Gson, so
 * its field names are the wire keys and Keep stops them from being renamed. taskIdList lists every
 * task grouped under the scene, and reportList carries the fixes. wifiInfo, baseStationInfo and
 * battery are the snapshots taken for that round; battery may be null when the level could not be
 * read.
 */
package com.melvetor.bg.location.report;

import androidx.annotation.Keep;

import com.melvetor.bg.helper.report.LocationBatteryReportModel;

import java.io.Serializable;
import java.util.List;

/**
 * Body of one location report (JSON): the tasks it is for, their track scene, the fixes, and the
 * Wi-Fi, cell and battery state at the time. Cached bodies are parsed back into it and merged.
 */
@Keep
public class LocationReportReq implements Serializable {
    private List<String> taskIdList;
    /**
     * wid is a single value per body; when several tasks share a scene, the reporter stores the
     * last task's wid.
     */
    private long wid;
    private int reportTypeCode;
    /**
     * A body built by the reporter holds exactly one fix, but the field is a list so several can
     * be carried.
     */
    private List<CoordinateInfosBean> reportList;
    private WifiInfoListEntity wifiInfo;
    private BaseStationInfoListEntity baseStationInfo;
    private LocationBatteryReportModel battery;

    public List<String> getTaskIdList() {
        return taskIdList;
    }

    public void setTaskIdList(List<String> taskIdList) {
        this.taskIdList = taskIdList;
    }

    public long getWid() {
        return wid;
    }

    public void setWid(long wid) {
        this.wid = wid;
    }

    /**
     * The track scene, which picks the report URL.
     */
    public int getReportTypeCode() {
        return reportTypeCode;
    }

    public void setReportTypeCode(int reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
    }

    public List<CoordinateInfosBean> getReportList() {
        return reportList;
    }

    public void setReportList(List<CoordinateInfosBean> reportList) {
        this.reportList = reportList;
    }

    public WifiInfoListEntity getWifiInfo() {
        return wifiInfo;
    }

    public void setWifiInfo(WifiInfoListEntity wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public BaseStationInfoListEntity getBaseStationInfo() {
        return baseStationInfo;
    }

    public void setBaseStationInfo(BaseStationInfoListEntity baseStationInfo) {
        this.baseStationInfo = baseStationInfo;
    }

    public LocationBatteryReportModel getBattery() {
        return battery;
    }

    public void setBattery(LocationBatteryReportModel battery) {
        this.battery = battery;
    }

    /**
     * One fix. realTimeReport is false for a fix sent again from the cache.
     */
    @Keep
    public static class CoordinateInfosBean implements Serializable {
        private double latitude;
        private double longitude;
        private float accuracy;
        private float speed;
        private String provider;
        private long locateTime;
        private long reportTime;
        /**
         * Defaults to true, so every bean built by from is marked live without an extra call.
         */
        private boolean realTimeReport = true;

        /**
         * Copies the fix's position, accuracy, speed, provider and fix time, and stamps reportTime
         * with the current clock. reportTime minus locateTime is therefore the fix's age when the
         * body was built; for example, a fix taken 2500 ms before from runs is 2500 ms old.
         */
        public static CoordinateInfosBean from(com.melvetor.bg.location.Location location) {
            CoordinateInfosBean bean = new CoordinateInfosBean();
            bean.latitude = location.getLatitude();
            bean.longitude = location.getLongitude();
            bean.accuracy = location.getAccuracy();
            bean.speed = location.getSpeed();
            bean.provider = location.getProvider();
            bean.locateTime = location.getTime();
            bean.reportTime = System.currentTimeMillis();
            return bean;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public String getProvider() {
            return provider;
        }

        public long getLocateTime() {
            return locateTime;
        }

        public long getReportTime() {
            return reportTime;
        }

        public boolean isRealTimeReport() {
            return realTimeReport;
        }

        public void setRealTimeReport(boolean realTimeReport) {
            this.realTimeReport = realTimeReport;
        }
    }
}
