package app.storage2;

/**
 * Names a key-value store and says whether it is shared by all the app's processes
 * (isAvailable true) or kept by one process.
 */
public interface StoreStatus {
    String getName();

    boolean isAvailable();
}
