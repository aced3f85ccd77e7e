/*
 * Adds and removes NetworkChangeListener instances, each call returning a boolean result.
 */
package app.netmonitor;

public interface NetworkChangeRegistry {
    boolean addListener(NetworkChangeListener listener);
    boolean removeListener(NetworkChangeListener listener);
}
