/*
 * Snapshot of the visible cells that goes into a location report. create stamps the time in epoch
 * milliseconds and starts an empty list, and the caller then adds one BaseStationInfo per cell.
 * Keep and Serializable hold the field names through shrinking, so they serve as the JSON keys
 * when the entity is serialized with the report.
 */
package com.melvetor.bg.location.report;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cells the device sees, at one moment.
 */
@Keep
public class BaseStationInfoListEntity implements Serializable {
    private long timeMills;
    /**
     * Starts empty rather than null, so a new entity can be added to at once; setStationInfoList
     * can still replace it with null.
     */
    private List<BaseStationInfo> stationInfoList = new ArrayList<>();

    /**
     * An empty list stamped now.
     */
    public static BaseStationInfoListEntity create() {
        BaseStationInfoListEntity entity = new BaseStationInfoListEntity();
        // Only create sets the stamp; an entity made with new keeps 0 until setTimeMills is
        // called.
        entity.timeMills = System.currentTimeMillis();
        return entity;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public List<BaseStationInfo> getStationInfoList() {
        return stationInfoList;
    }

    public void setStationInfoList(List<BaseStationInfo> stationInfoList) {
        this.stationInfoList = stationInfoList;
    }

    /**
     * One cell; fields that its radio type lacks stay 0 or "".
     */
    @Keep
    public static class BaseStationInfo implements Serializable {
        /**
         * Most fields have only setters: they are written while scanning and read back only when
         * the object is serialized.
         */
        private int baseStationId;
        private String strType;
        private String mcc;
        private String mnc;
        private int cid;
        private int lac;
        private int systemId;
        private int networkId;
        private boolean connected;
        private int bsLat;
        private int bsLng;
        private int dbm;
        private int level;
        /**
         * nci is held as a long, unlike the other numeric identifiers, so values beyond the int
         * range fit.
         */
        private long nci;
        private int pci;
        private int ci;
        private int tac;
        private int psc;

        public void setBaseStationId(int baseStationId) {
            this.baseStationId = baseStationId;
        }

        public void setStrType(String strType) {
            this.strType = strType;
        }

        public String getStrType() {
            return strType;
        }

        public void setMcc(String mcc) {
            this.mcc = mcc;
        }

        public void setMnc(String mnc) {
            this.mnc = mnc;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public void setLac(int lac) {
            this.lac = lac;
        }

        public void setSystemId(int systemId) {
            this.systemId = systemId;
        }

        public void setNetworkId(int networkId) {
            this.networkId = networkId;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        /**
         * connected and strType are the only fields with getters, so code outside the scan can
         * filter cells by them.
         */
        public boolean isConnected() {
            return connected;
        }

        public void setBsLat(int bsLat) {
            this.bsLat = bsLat;
        }

        public void setBsLng(int bsLng) {
            this.bsLng = bsLng;
        }

        public void setDbm(int dbm) {
            this.dbm = dbm;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setNci(long nci) {
            this.nci = nci;
        }

        public void setPci(int pci) {
            this.pci = pci;
        }

        public void setCi(int ci) {
            this.ci = ci;
        }

        public void setTac(int tac) {
            this.tac = tac;
        }

        public void setPsc(int psc) {
            this.psc = psc;
        }
    }
}
