package almighty.gray;

/**
 * Told after every config update round whether the config was updated.
 */
public interface ConfigUpdateListener {
    void onUpdated(boolean updated);
}
