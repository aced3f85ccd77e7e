/*
 * Feeds every incoming fix to three caches: capped, best and weighted. When the remote switch
 * "location_select_logic_opt" is on, a query asks all three for a choice and returns one of them
 * according to two more switches. It then reports all three choices and whether they agree, pair
 * by pair, on a background thread. When the switch is off, only the capped cache answers and
 * nothing is reported. getAll exposes only the capped cache's list.
 */
package com.melvetor.bg.location;

import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import app.thread.ThreadUtil2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 多策略
 * <p>
 * 按配置返回定位策略1、2或3
 * <p>
 * 上报三种策略的比较结果
 */
public class LocationCachePool implements LocationCache {

    private final CappedLocationCache cappedCache = new CappedLocationCache();
    private final BestLocationCache bestCache = new BestLocationCache();
    private final WeightedLocationCache weightedCache = new WeightedLocationCache();

    /**
     * Builds one report for a single strategy's choice, with string fields in infoMap and numeric
     * fields in valueMap, both sent under event id 84. A null location is reported with provider
     * "nil" and valid "null".
     */
    static void reportChosenLocation(@Nullable Location location, String strategyType, String taskId, long startTime, long startNS, String compareResult) {
        Map<String, String> infoMap = new HashMap<>();
        Map<String, Long> valueMap = new HashMap<>();

        infoMap.put("module", "abLocation");
        infoMap.put("type", strategyType);
        infoMap.put("taskId", taskId);
        infoMap.put("result", compareResult);

        if (location != null) {
            infoMap.put("provider", location.getProvider());
            // "true" only when latitude and longitude are both greater than zero; for example
            // (-33.9, 151.2) gives "false".
            infoMap.put("valid", location.getLatitude() > 0 && location.getLongitude() > 0 ? "true" : "false");

            infoMap.put("latitude", String.valueOf(location.getLatitude()));
            infoMap.put("longitude", String.valueOf(location.getLongitude()));

            // toGcj takes longitude before latitude; the converted coordinates are used only for
            // the report and the log.
            Location gcjLocation = LocationUtil.toGcj(location.getLongitude(), location.getLatitude());
            //上报GCJ02的经纬度
            infoMap.put("gcjLongitude", String.valueOf(gcjLocation.getLongitude()));
            infoMap.put("gcjLatitude", String.valueOf(gcjLocation.getLatitude()));
            infoMap.put("locateTime", String.valueOf(location.getTime()));

            // Age in whole seconds by wall clock from the fix time to the query start, skipped
            // when the fix time is 0; for example 1000000 minus 988500 gives 11500 ms, which
            // becomes 11.
            if (location.getTime() > 0)
                valueMap.put("cacheTime", (startTime - location.getTime()) / 1000);
            // Uses the monotonic elapsed-realtime clock, matching startNS, so wall-clock changes
            // don't affect it; accuracy is truncated to whole metres.
            long lifeTime = startNS - location.getElapsedRealtimeNanos();
            valueMap.put("accuracy", (long) location.getAccuracy());
            valueMap.put("lifeTime", TimeUnit.NANOSECONDS.toSeconds(lifeTime));
            Log.info("LocationCachePoolWrapper", "chooseLocation %s taskId=%s gcjLocation=[%s,%s], wgsLocation=[%s,%s], locateTime=%s", strategyType, taskId, gcjLocation.getLongitude(), gcjLocation.getLatitude(), location.getLongitude(), location.getLatitude(),
                    location.getTime());
        } else {
            Log.info("LocationCachePoolWrapper", "chooseLocation %s taskId=%s gcjLocation=null", strategyType, taskId);
            infoMap.put("provider", "nil");
            infoMap.put("valid", "null");
        }

        // The compare report uses the same event id and is told apart by its "module" field.
        ModuleApi.getApi(ReportApi.class).reportCustom(84L, null, infoMap, null, valueMap);
        Log.debug("LocationCachePoolWrapper", "reportAbLocation stringMap=%s, longMap=%s", infoMap, valueMap);
    }

    /**
     * Caller entries are copied first so the fixed "module" and "taskId" keys override any entries
     * with the same name; a null map yields a report with only those two keys.
     */
    static void reportCompareResult(String taskId, Map<String, String> infoMap) {
        Map<String, String> stringMap = new HashMap<>();

        if (infoMap != null)
            stringMap.putAll(infoMap);

        stringMap.put("module", "locationCompare");
        stringMap.put("taskId", taskId);
        ModuleApi.getApi(ReportApi.class).reportCustom(84L, null, stringMap, null, null);
        Log.info("LocationCachePoolWrapper", "reportLocationCompareResult taskId=%s extra=%s", taskId, infoMap);
    }

    @Override
    public void add(Location locationData) {

        // offset is used only for the log: milliseconds between now and the fix time.
        long offset = System.currentTimeMillis() - locationData.getTime();
        // The same Location object goes into all three caches; the capped cache may evict a fix to
        // LocationCenter here.
        cappedCache.add(locationData);
        bestCache.add(locationData);
        weightedCache.add(locationData);

        Log.info("LocationCachePoolWrapper", "addLocation diff=%s, location={%s,%s},mTime=%s hashCode=%s", offset, locationData.getLongitude(), locationData.getLatitude(), locationData.getTime(), locationData.hashCode());

    }

    @Override
    public Location getBestLocation(String taskId, LocationClientOption option) {
        // The switch defaults to on; when it is off the pool behaves exactly like the capped
        // cache.
        if (!ModuleApi.getApi(RemoteConfigApi.class).isFlowControl("location_select_logic_opt", true)) {
            return cappedCache.getBestLocation(taskId, option);
        }
        
        // Both clocks are captured before selection so the reported ages are measured from the
        // start of the query.
        final long startTime = System.currentTimeMillis();
        final long startNS = SystemClock.elapsedRealtimeNanos();

        // All three strategies run on every query even though only one result is returned, so the
        // best and weighted caches may prune their lists each time.
        Location locationV1 = cappedCache.getBestLocation(taskId, option);
        Location locationV2 = bestCache.getBestLocation(taskId, option);
        Location locationV3 = weightedCache.getBestLocation(taskId, option);

        Location finalLocation;

        // v3 wins when both switches are on; both default to off, which falls back to v1.
        if (ModuleApi.getApi(RemoteConfigApi.class).isFlowControl("enable.use_location_list_v3", false)) {
            finalLocation = locationV3;
        } else if (ModuleApi.getApi(RemoteConfigApi.class).isFlowControl("enable.use_location_list_v2", false)) {
            finalLocation = locationV2;
        } else {
            finalLocation = locationV1;
        }

        boolean sameWith1and2 = isSameLocation(locationV1, locationV2);
        boolean sameWith1and3 = isSameLocation(locationV1, locationV3);
        boolean sameWith2and3 = isSameLocation(locationV2, locationV3);

        // The flags read 1-vs-2, 1-vs-3, 2-vs-3; for example, v1 equal to v3 but v2 different
        // gives "010".
        String compareResult = (sameWith1and2 ? "1" : "0") + (sameWith1and3 ? "1" : "0") + (sameWith2and3 ? "1" : "0");
        if (finalLocation != null) {
            if (finalLocation.getExtras() == null) {
                finalLocation.setExtras(new Bundle());
            }
            // Only the 1-vs-3 flag goes into the returned fix's extras, and a Bundle is created
            // first if the fix has none.
            finalLocation.getExtras().putString("compareResult", sameWith1and3 ? "1" : "0");
        }

        // Reporting runs on ThreadUtil2 so the caller isn't held up; it uses
        // option.getBusinessId(), not the taskId argument, as the reported task id.
        ThreadUtil2.execute(new Runnable() {
            @Override
            public void run() {
                reportChosenLocation(locationV1, "v1", option.getBusinessId(), startTime, startNS, compareResult);
                reportChosenLocation(locationV2, "v2", option.getBusinessId(), startTime, startNS, compareResult);
                reportChosenLocation(locationV3, "v3", option.getBusinessId(), startTime, startNS, compareResult);

                Map<String, String> extra = new HashMap<>();
                extra.put("result", compareResult);
                extra.put("compareResult1", String.valueOf(sameWith1and2));
                extra.put("compareResult2", String.valueOf(sameWith1and3));
                extra.put("compareResult3", String.valueOf(sameWith2and3));
                reportCompareResult(option.getBusinessId(), extra);
            }
        });

        return finalLocation;
    }


    boolean isSameLocation(Location location1, Location location2) {
        // Two nulls count as the same and exactly one null as different; otherwise Location.equals
        // decides.
        return (location1 == null || location2 == null) ? (location1 == null && location2 == null) : location1.equals(location2);
    }

    @Override
    public List<Location> getAll() {
        // Only the capped cache's list is exposed.
        return cappedCache.getAll();
    }

}
