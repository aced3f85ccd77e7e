package com.melvetor.bg.location.report;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Location metrics sent as custom reports of the location group (84), like the other location
 * reports, each under its own module name.
 */
public class LocationReporter {
    private static final String TAG = "GPSORBIT_LocationReporter";

    /**
     * One Wi-Fi status check: the check's string fields (success, nearby counts, cell type and
     * the caller's extras) and its float values (useTime in ms).
     */
    public static void reportCheckWifiStatus(Map<String, String> extra, Map<String, Float> infoFloat) {
        Map<String, String> stringMap = new HashMap<>();
        if (extra != null) {
            stringMap.putAll(extra);
        }
        stringMap.put("module", "checkWifiStatus");
        ModuleApi.getApi(ReportApi.class).reportCustom(84L, null, stringMap, infoFloat, null);
        Log.info(TAG, "reportCheckWifiStatus extra=%s, values=%s", stringMap, infoFloat);
    }
}
