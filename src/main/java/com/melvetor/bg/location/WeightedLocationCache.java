/*
 * Keeps up to 100 recent fixes and chooses one through LocationUtil.selectLocation. It passes a
 * remote-configured time weight (default 10) along with the accuracy limit (default 500) and time
 * window (default 30 seconds). A non-empty list returned with the choice replaces the stored
 * fixes, so queries can prune the cache.
 */
package com.melvetor.bg.location;

import android.location.Location;

import androidx.core.util.Pair;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import com.melvetor.bg.utils.CollectionUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定位加权策略
 */
class WeightedLocationCache implements LocationCache {

    private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<>();

    @Override
    public void add(Location location) {

        // At 100 entries the oldest fix is dropped before appending, keeping the list at most 100
        // long through add.
        if (locations.size() >= 100) {
            locations.remove(0);
        }

        locations.add(location);
    }

    @Override
    public Location getBestLocation(String taskId, LocationClientOption option) {
        int maxHorizontalAccuracy = ModuleApi.getApi(RemoteConfigApi.class).getInt("location.max_horizontal_accuracy", 500);
        int getBestLocationDuration = ModuleApi.getApi(RemoteConfigApi.class).getInt("location.get_best_location_duration", 30);
        int timeWeightedValue = ModuleApi.getApi(RemoteConfigApi.class).getInt("location.time_weighted_value", 10);
        
        // The window is converted to milliseconds, so 30 becomes 30000; timeWeightedValue fills
        // the slot where BestLocationCache passes 0.
        Pair<Location, List<Location>> pair = LocationUtil.selectLocation(locations, option, maxHorizontalAccuracy, getBestLocationDuration * 1000L, timeWeightedValue);

        // An empty returned list leaves the cache untouched.
        if (!CollectionUtils.isEmpty(pair.second)) {
            locations.clear();
            locations.addAll(pair.second);
            Log.info("LocationCachePoolV3", "getBestLocation replace cachePool, newSize=%s", locations.size());
        }

        return pair.first;
    }

    @Override
    public List<Location> getAll() {
        // Returns the live list, not a copy.
        return locations;
    }
}
