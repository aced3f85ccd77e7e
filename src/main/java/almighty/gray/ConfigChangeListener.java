package almighty.gray;

/**
 * Told that the config (or the AB config) changed.
 */
public interface ConfigChangeListener {
    void onChanged();
}
