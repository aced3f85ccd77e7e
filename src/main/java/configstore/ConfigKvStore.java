package configstore;

import java.util.Set;

import xmg.mobilebase.arch.config.base.newstartup.ReadyListener;

/**
 * The key-value store of the remote config: filled from the preset or downloaded config bytes and
 * read key by key.
 */
public interface ConfigKvStore {

    /**
     * Takes new config bytes and returns the keys whose values change.
     */
    Set<String> mergeConfigBytes(byte[] bytes);

    boolean clear();

    /**
     * Checks at start that the saved store holds the whole config, and saves it again if not.
     */
    void checkMmkvCompleteness();

    void initCacheFromBytes(byte[] bytes, boolean isPartPreset, ReadyListener listener);

    String get(String key, String defValue);

    void setColdStartSaved(boolean coldStartSaved);
}
