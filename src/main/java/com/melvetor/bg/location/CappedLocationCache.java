/*
 * Keeps only the ten most recent fixes, tells LocationCenter about each one evicted, and leaves
 * the choice to LocationUtil.getBestLocation with the task id and option.
 */
package com.melvetor.bg.location;

import android.location.Location;

import location.LocationCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CappedLocationCache implements LocationCache {
    private final CopyOnWriteArrayList<Location> locations = new CopyOnWriteArrayList<>();

    @Override
    public void add(Location locationData) {
        if (locations.size() >= 10) {
            Location removedItem = locations.remove(0);
            // The list can hold null if add was given null, so only real fixes are reported as
            // removed.
            if (removedItem != null) {
                LocationCenter.getInstance().onLocationRemoved(removedItem);
            }
        }
        locations.add(locationData);
    }

    @Override
    public Location getBestLocation(String taskId, LocationClientOption option) {
        return LocationUtil.getBestLocation(locations, taskId, option);
    }

    @Override
    public List<Location> getAll() {
        return locations;
    }

}
