package com.melvetor.bg.location.report;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config6.AppContext;

/**
 * Reports a system fix together with the Wi-Fi access points and cells seen at that moment (custom
 * report group 84, module "wifiStation").
 */
public class WifiStationReporter {
    private static final String TAG = "WifiStationReporter";

    public static void reportLocation(Location location) {
        if (location == null) {
            return;
        }
        try {
            Context context = AppContext.getContext();
            List<ScanResult> scanResults = null;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                scanResults = wifiManager.getScanResults();
            }
            WifiInfoListEntity wifi = LocationUtil.getWifiInfoEntity(context, scanResults);
            BaseStationInfoListEntity stations = LocationUtil.getBaseStationInfo(context);
            Map<String, String> stringMap = new HashMap<>();
            Map<String, Long> longMap = new HashMap<>();
            stringMap.put("module", "wifiStation");
            stringMap.put("provider", location.getProvider());
            stringMap.put("latitude", String.valueOf(location.getLatitude()));
            stringMap.put("longitude", String.valueOf(location.getLongitude()));
            stringMap.put("connectedBssid", wifi != null ? wifi.getConnectedBssid() : "");
            longMap.put("accuracy", (long) location.getAccuracy());
            longMap.put("wifiCount", (long) (wifi != null ? wifi.getWifiInfoList().size() : 0));
            longMap.put("stationCount", (long) (stations != null ? stations.getStationInfoList().size() : 0));
            ModuleApi.getApi(ReportApi.class).reportCustom(84L, null, stringMap, null, longMap);
        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "reportLocation", e);
        }
    }
}
