/*
 * Shared contract of the location caches: store a fix, pick one for a task, list stored fixes.
 */
package com.melvetor.bg.location;

import android.location.Location;

import androidx.annotation.Nullable;

import java.util.List;

public interface LocationCache {

    void add(Location location);

    /**
     * Implementations may return null when nothing is chosen.
     */
    @Nullable
    Location getBestLocation(String taskId, LocationClientOption option);

    List<Location> getAll();

}
