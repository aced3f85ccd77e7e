/*
 * Carries a converted latitude and longitude as two plain mutable fields, filled by setters and
 * read back through getters.
 */
package com.melvetor.bg.location;

/**
 * A fix converted to GCJ-02 coordinates; 0 means not converted.
 */
public class LocationTransformResult {
    private double gcjLatitude;
    private double gcjLongitude;

    public double getGcjLatitude() {
        return gcjLatitude;
    }

    public void setGcjLatitude(double gcjLatitude) {
        this.gcjLatitude = gcjLatitude;
    }

    public double getGcjLongitude() {
        return gcjLongitude;
    }

    public void setGcjLongitude(double gcjLongitude) {
        this.gcjLongitude = gcjLongitude;
    }

    @Override
    public String toString() {
        // Shows both values, including the 0 that marks an unconverted result.
        return "LocationTransformResult{gcjLatitude=" + gcjLatitude + ", gcjLongitude=" + gcjLongitude + '}';
    }
}
