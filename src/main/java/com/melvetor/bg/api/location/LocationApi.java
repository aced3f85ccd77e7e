package com.melvetor.bg.api.location;

import android.location.Location;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.List;

@Api(isSingleton = true)
public interface LocationApi {
    /**
     * Returns a list, so several location fixes may come back from one call.
     */
    List<Location> getLastedLocations(int accuracy, int interval);
}
