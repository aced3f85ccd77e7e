package app.debug;

/**
 * Key-value store for debug switches; getters return def when the key is absent.
 */
public interface KvStore {

    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    String getString(String key, String def);

    void putBoolean(String key, boolean val);

    void putInt(String key, int val);
    void putString(String key, String val);
}
