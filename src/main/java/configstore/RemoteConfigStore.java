package configstore;

import java.util.Set;

import xmg.mobilebase.arch.config.base.newstartup.ConfigKvMap;
import xmg.mobilebase.arch.config.base.newstartup.ReadyListener;

/**
 * The process's one config store (a ConfigKvMap, built on first use), as the config start-up and
 * the fetcher use it.
 */
public final class RemoteConfigStore {

    private static volatile RemoteConfigStore instance;

    private final ConfigKvStore store;

    private RemoteConfigStore(ConfigKvStore store) {
        this.store = store;
    }

    public static RemoteConfigStore getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigStore.class) {
                if (instance == null) {
                    instance = new RemoteConfigStore(new ConfigKvMap());
                }
            }
        }
        return instance;
    }

    /**
     * The config is readable: check once that the saved store is complete.
     */
    public void onInitReady() {
        store.checkMmkvCompleteness();
    }

    /**
     * Loads the preset config into memory; listener runs once it is saved.
     */
    public void loadPreset(byte[] bytes, boolean isPartPreset, ReadyListener listener) {
        store.initCacheFromBytes(bytes, isPartPreset, listener);
    }

    /**
     * A downloaded config is being saved now, so the start-up completeness check needs no save of
     * its own.
     */
    public void setUpdating(boolean updating) {
        store.setColdStartSaved(updating);
    }

    public Set<String> getChangedKeys(byte[] bytes) {
        return store.mergeConfigBytes(bytes);
    }

    public String get(String key, String defValue) {
        return store.get(key, defValue);
    }

    public boolean clear() {
        return store.clear();
    }
}
