package app.location2;

import android.location.Location;
import android.location.LocationListener;

/**
 * Supplies device location to listeners. getLocation may return null when no fix is known yet.
 */
public interface LocationProvider {
    void addLocationListener(LocationListener locationListener);

    void removeLocationListener(LocationListener locationListener);

    Location getLocation();
}
