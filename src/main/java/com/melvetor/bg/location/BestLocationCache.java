/*
 * Keeps up to 100 recent fixes in arrival order and chooses one on request through
 * LocationUtil.selectLocation. The choice uses a remote-configured accuracy limit (default 500)
 * and a time window (default 30 seconds, passed as milliseconds). A non-empty list that comes back
 * from selectLocation replaces the stored fixes, so each query can prune the cache.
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
 * 保存时间内最好的一个定位
 */
class BestLocationCache implements LocationCache {

    private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<>();

    @Override
    public void add(Location location) {

        // At 100 entries the oldest fix, at index 0, is dropped before appending, so the list
        // never grows past 100 through add.
        if (locations.size() >= 100) {
            locations.remove(0);
        }

        locations.add(location);
    }

    @Override
    public Location getBestLocation(String taskId, LocationClientOption option) {
        int maxHorizontalAccuracy = ModuleApi.getApi(RemoteConfigApi.class).getInt("location.max_horizontal_accuracy", 500);
        int getBestLocationDuration = ModuleApi.getApi(RemoteConfigApi.class).getInt("location.get_best_location_duration", 30);
        // 30 seconds becomes 30000 ms; the trailing 0 sits in the slot where WeightedLocationCache
        // passes its configured time weight.
        Pair<Location, List<Location>> pair = LocationUtil.selectLocation(locations, option, maxHorizontalAccuracy, getBestLocationDuration * 1000L, 0);

        // If the returned list is empty, the cache is kept as it is.
        if (!CollectionUtils.isEmpty(pair.second)) {
            locations.clear();
            locations.addAll(pair.second);
            Log.info("LocationCachePoolV2", "getBestLocation replace cachePool, newSize=%s", locations.size());
        }

        return pair.first;
    }

    @Override
    public List<Location> getAll() {
        // Returns the live list rather than a copy, so callers see later adds and replacements.
        return locations;
    }
}
