/*
 * Store-status entry named "tms_locationLifecycle" that always reports itself unavailable.
 */
package app.location3;

import app.storage2.StoreStatus;

public class LocationLifecycleConfig implements StoreStatus {

    @Override
    public String getName() {
        return "tms_locationLifecycle";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

}
