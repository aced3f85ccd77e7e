package listener;

/**
 * Keeps listeners that hear when something begins and ends (e.g. a Flutter engine's attach and
 * detach).
 */
public interface ListenerRegistry {
    void addListener(TimeListener listener);

    void removeListener(TimeListener listener);
}
