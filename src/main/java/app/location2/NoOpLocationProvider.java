package app.location2;

import android.location.Location;
import android.location.LocationListener;

/**
 * Returned while network location is switched off: listeners are ignored and getLocation always
 * returns null.
 */
class NoOpLocationProvider implements LocationProvider {
    @Override
    public void addLocationListener(LocationListener locationListener) {

    }

    @Override
    public void removeLocationListener(LocationListener locationListener) {

    }

    @Override
    public Location getLocation() {
        return null;
    }
}
