package com.melvetor.bg.location;

/**
 * Which providers a location request may use.
 */
public enum LocationMode {
    /**
     * GPS and network.
     */
    Hight_Accuracy,
    /**
     * Network only.
     */
    Battery_Saving,
    /**
     * GPS only.
     */
    Device_Sensors
}
