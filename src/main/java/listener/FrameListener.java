package listener;

/**
 * Told when the device's network changes.
 */
public interface FrameListener {
    void onNetworkChanged();
}
