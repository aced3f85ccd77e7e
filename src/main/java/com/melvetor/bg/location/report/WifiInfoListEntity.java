package com.melvetor.bg.location.report;

import android.net.wifi.ScanResult;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks of the last scan and the BSSID the device is connected to.
 */
@Keep
public class WifiInfoListEntity implements Serializable {
    private String connectedBssid = "";
    private long timeMills = System.currentTimeMillis();
    private List<WifiInfo> wifiInfoList = new ArrayList<>();

    public WifiInfoListEntity() {
    }

    public WifiInfoListEntity(String connectedBssid, List<ScanResult> scanResults) {
        this.connectedBssid = connectedBssid == null ? "" : connectedBssid;
        for (ScanResult scanResult : scanResults) {
            if (scanResult == null) {
                continue;
            }
            WifiInfo info = new WifiInfo();
            info.bssid = scanResult.BSSID;
            info.ssid = scanResult.SSID;
            info.level = scanResult.level;
            info.frequency = scanResult.frequency;
            info.connected = this.connectedBssid.equalsIgnoreCase(scanResult.BSSID);
            wifiInfoList.add(info);
        }
    }

    public String getConnectedBssid() {
        return connectedBssid;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public List<WifiInfo> getWifiInfoList() {
        return wifiInfoList;
    }

    @Keep
    public static class WifiInfo implements Serializable {
        String bssid;
        String ssid;
        int level;
        int frequency;
        boolean connected;

        public String getBssid() {
            return bssid;
        }

        public int getLevel() {
            return level;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
