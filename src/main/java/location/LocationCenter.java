package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.location.LocationCache;
import com.melvetor.bg.location.LocationCachePool;
import com.melvetor.bg.location.LocationClientOption;
import com.melvetor.bg.location.LocationMode;
import com.melvetor.bg.location.LocationTransformResult;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.config6.AppContext;
import app.location.LocationTask;

/**
 * The location engine of LocationService. Each client (its reply Messenger) gets a LocationTask;
 * while any task runs, fixes come from the system providers. Every fix goes into the shared
 * cache, gets its GCJ-02 transform and is offered to each task, which sends the client its result.
 */
public class LocationCenter implements LocationController, LocationListener {
    private static final String TAG = "GPSORBIT_LocationCenter";
    private static final long MIN_TIME_MS = 1000;

    private static volatile LocationCenter instance;

    private final LocationCache locationCache = new LocationCachePool();
    /**
     * Keyed by the fix's hashCode; an entry goes when the fix leaves the cache.
     */
    private final Map<Integer, LocationTransformResult> transformResults = new ConcurrentHashMap<>();
    private final Map<Messenger, LocationTask> tasks = new ConcurrentHashMap<>();
    private boolean watching = false;

    public static LocationCenter getInstance() {
        if (instance == null) {
            synchronized (LocationCenter.class) {
                if (instance == null) {
                    instance = new LocationCenter();
                }
            }
        }
        return instance;
    }

    private LocationCenter() {
    }

    @Override
    public synchronized boolean startLocate(Messenger client, LocationClientOption option) {
        if (client == null || option == null) {
            Log.w(TAG, "startLocate client or option null");
            return false;
        }
        Context context = AppContext.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            reportFailure("startLocate");
            Log.i(TAG, "startLocate failed, no permission");
            return false;
        }
        LocationTask old = tasks.remove(client);
        if (old != null) {
            old.stop();
        }
        if (!startWatching(option)) {
            return false;
        }
        LocationTask task = new LocationTask(client, option);
        tasks.put(client, task);
        Log.i(TAG, "startLocate client=%s, scene=%s", client.hashCode(), option.getBusinessScene());
        task.start(messenger -> Log.d(TAG, "location sent to client %s", messenger.hashCode()));
        return true;
    }

    @Override
    public synchronized boolean stopLocate(Messenger client) {
        if (client == null) {
            return false;
        }
        LocationTask task = tasks.remove(client);
        if (task == null) {
            return false;
        }
        task.stop();
        Log.i(TAG, "stopLocate client=%s, left=%s", client.hashCode(), tasks.size());
        if (tasks.isEmpty()) {
            stopWatching();
        }
        return true;
    }

    @Override
    public synchronized void destroy() {
        for (LocationTask task : tasks.values()) {
            task.stop();
        }
        tasks.clear();
        stopWatching();
    }

    private boolean startWatching(LocationClientOption option) {
        if (watching) {
            return true;
        }
        LocationManager locationManager = locationManager();
        if (locationManager == null) {
            reportFailure("no LocationManager");
            return false;
        }
        List<String> providers = locationManager.getAllProviders();
        LocationMode mode = option.getLocationMode();
        try {
            if (mode != LocationMode.Battery_Saving && providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                watching = true;
            }
            if (mode != LocationMode.Device_Sensors && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                watching = true;
            }
            // The passive provider repeats the fixes of the others, so it is only watched when
            // neither of them is.
            if (!watching && providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                watching = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "start watch location failed", e);
            reportFailure("startWatching," + e.getMessage());
            stopWatching();
            return false;
        }
        if (!watching) {
            reportFailure("no provider");
        }
        return watching;
    }

    private void stopWatching() {
        LocationManager locationManager = locationManager();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        watching = false;
    }

    private static LocationManager locationManager() {
        return (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putLong("getTime", System.currentTimeMillis());
        location.setExtras(extras);
        locationCache.add(location);
        LocationTransformResult transformResult = LocationUtil.transformLocation(location);
        if (transformResult != null) {
            transformResults.put(location.hashCode(), transformResult);
        }
        Log.d(TAG, "onLocationChanged provider=%s, accuracy=%s", location.getProvider(), location.getAccuracy());
        for (LocationTask task : new ArrayList<>(tasks.values())) {
            task.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    /**
     * Called by the cache when a fix falls out of it.
     */
    public void onLocationRemoved(Location location) {
        transformResults.remove(location.hashCode());
    }

    public LocationCache getLocationCache() {
        return locationCache;
    }

    public List<Location> getCachedLocations() {
        return new ArrayList<>(locationCache.getAll());
    }

    public List<Location> getLocations() {
        return getCachedLocations();
    }

    public Map<Integer, LocationTransformResult> getTransformResults() {
        return transformResults;
    }

    public void reportFailure(String reason) {
        Log.w(TAG, "location failure: %s", reason);
        ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).module("no_location").errorCode(3).errorMsg(reason).report();
    }
}
