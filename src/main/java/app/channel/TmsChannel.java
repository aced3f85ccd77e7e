/*
 * Describes a storage channel through the StoreStatus interface. It always reports itself
 * available and returns the name given to the constructor, or a fixed default name.
 */
package app.channel;

import app.storage2.StoreStatus;

public class TmsChannel implements StoreStatus {
    private String channelName;

    public TmsChannel() {
        this.channelName = "tms_common";
    }

    public TmsChannel(String channelName) {
        this.channelName = channelName;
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
