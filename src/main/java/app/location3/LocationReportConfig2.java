/*
 * Store-status entry whose name comes from the constant field "tms_locationReport"; it always
 * reports itself unavailable.
 */
package app.location3;

import app.storage2.StoreStatus;

public class LocationReportConfig2 implements StoreStatus {

    private final String name = "tms_locationReport";


    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

}
