package event;

import com.melvetor.bg.location.Location;

/**
 * A location posted on the page bus with its type (1: arrival at the store confirmed) and store id.
 */
public class LocationEvent extends Event2 {

    private final Location location;
    private final int type;
    private final long storeId;

    public LocationEvent(Location location, int type, long storeId) {
        super("location");
        this.location = location;
        this.type = type;
        this.storeId = storeId;
    }

    public Location getLocation() {
        return location;
    }

    public int getType() {
        return type;
    }

    public long getStoreId() {
        return storeId;
    }
}
