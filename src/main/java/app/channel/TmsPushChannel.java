/*
 * Implements StoreStatus with a fixed channel name that no caller can change, and isAvailable
 * unconditionally returns true.
 */
package app.channel;

import app.storage2.StoreStatus;

public class TmsPushChannel implements StoreStatus {
    private String channelName;

    public TmsPushChannel() {
        this.channelName = "tms_push";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getName() {
        return channelName;
    }
}
