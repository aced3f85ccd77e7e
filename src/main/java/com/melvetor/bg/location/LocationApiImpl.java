/*
 * Registered through AutoService as the LocationApi implementation; returns recent platform fixes
 * from the LocationCenter singleton's list, filtered by age.
 */
package com.melvetor.bg.location;

import com.melvetor.bg.api.location.LocationApi;
import com.google.auto.service.AutoService;

import java.util.ArrayList;
import java.util.List;

import location.LocationCenter;

@AutoService(LocationApi.class)
public class LocationApiImpl implements LocationApi {
    @Override
    public List<android.location.Location> getLastedLocations(int maxSize, int timeLimit) {
        long now = System.currentTimeMillis();
        List<android.location.Location> locationList = LocationCenter.getInstance().getLocations();
        List<android.location.Location> result = new ArrayList<>();
        for (android.location.Location loc : locationList) {
            if (result.size() == maxSize) {
                break;
            }
            if (now - loc.getTime() <= timeLimit) {
                result.add(loc);
            }
        }
        return result;
    }
}
