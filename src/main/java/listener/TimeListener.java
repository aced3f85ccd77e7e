package listener;

/**
 * Receives a begin and an end notification, each carrying a long record.
 */
public interface TimeListener {
    public void onBegin(long record);
    public void onEnd(long record);
}
