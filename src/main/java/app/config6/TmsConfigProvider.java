/*
 * Adapts RemoteConfig to the ConfigProvider interface, wrapping each caller's listener in an
 * adapter that RemoteConfig calls back. Boolean lookups double as change subscriptions: getBoolean
 * registers a callback once per key and listener, and subscribe only guards against nulls and
 * delegates to it. The remote flags enableCvvChangeListen and enableOnConfigChangeListener gate
 * the two listening paths. Listeners are matched by hashCode, so two listener objects with equal
 * hash codes count as the same.
 */
package app.config6;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.HashMap;
import java.util.Map;

import app.callback4.PairListener;
import app.callback4.TripleListener;
import config.remote.ConfigBatchListener;
import config.remote.ConfigListener;
import config.remote.ConfigObserverHandle;
import config.remote.ConfigProvider;
import xmg.mobilebase.arch.config.RemoteConfig;

/**
 * @desc a xmg.mobilebase.arch.config.RemoteConfig wrapper
 */
public class TmsConfigProvider implements ConfigProvider {

    /**
     * For each config key, the hashCode of the listener last registered through getBoolean and its
     * adapter; a later listener for the same key replaces the entry.
     */
    Map<String, Pair<Integer, ConfigChangeAdapter>> pendingListeners = new HashMap<>();
    /**
     * Adapters from registerObserver, keyed by listener hashCode, so each listener is registered
     * with RemoteConfig only once.
     */
    Map<Integer, CvvChangeAdapter> cvvListeners = new HashMap<>();

    @Override
    public void registerObserver(ConfigObserverHandle listener) {
        if (listener == null) return;
        boolean isCvvListenEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl("enableCvvChangeListen", true);
        if(isCvvListenEnabled) {
            if (cvvListeners.containsKey(listener.hashCode())) {
                return;
            }
            final CvvChangeAdapter adapter = new CvvChangeAdapter(listener);
            cvvListeners.put(listener.hashCode(), adapter);
            final RemoteConfig config = RemoteConfig.getInstance();
            config.registerObserver(adapter);
        }
    }


    public static class ConfigChangeAdapter implements TripleListener {

        @NonNull
        ConfigListener listener;

        public ConfigChangeAdapter(@NonNull ConfigListener listener) {
            this.listener = listener;
        }


        @Override
        public void onTriple(@Nullable String name, @Nullable String oldValue, @Nullable String newValue) {
            listener.onConfigChanged(name, oldValue, newValue);
        }
    }

    public static class CvvChangeAdapter implements PairListener {

        ConfigObserverHandle listener;

        public CvvChangeAdapter(ConfigObserverHandle listener) {
            this.listener = listener;
        }

        @Override
        public void onPair(@Nullable String oldValue, @Nullable String newValue) {
            listener.onChanged(oldValue, newValue);
        }
    }


    @Override
    public boolean getBoolean(@NonNull String key, boolean defaultValue, @NonNull ConfigListener listener) {
        final Pair<Integer, ConfigChangeAdapter> pair = pendingListeners.get(key);
        // A repeat call for the same key and listener returns true without registering again; only
        // the first call returns false.
        if (pair != null && pair.first == listener.hashCode()) {
            return true;
        }

        if (isListenerDisabled(key)) {
            return false;
        }

        // Each new key and listener registers a fresh adapter and returns false, whatever the default passed in.
        final ConfigChangeAdapter adapter = new ConfigChangeAdapter(listener);
        RemoteConfig.getBooleanWithCallback(key, false, adapter);
        pendingListeners.put(key, new Pair<>(listener.hashCode(), adapter));

        return false;
    }


    /**
     * Disabled when the global flag is off, or when the comma-separated list stored under that
     * same flag name includes this key. With "foo,bar," the key "bar" matches through "bar,", but
     * a last entry without a trailing comma never matches.
     */
    boolean isListenerDisabled(String key) {
        final boolean isDisabled = !ModuleApi.get(RemoteConfigApi.class).isFlowControl("enableOnConfigChangeListener", true);
        if (isDisabled) {
            return true;
        }
        final String disabledKeys = ModuleApi.get(RemoteConfigApi.class).get("enableOnConfigChangeListener", "");
        return disabledKeys.contains(key + ",");
    }

    @Override
    public String getConfiguration(String key, @Nullable String defaultValue) {
        Log.debug("TmsConfiguration", "getConfiguration key = %s, defVal = %s", key, defaultValue);
        final RemoteConfigApi api = ModuleApi.get(RemoteConfigApi.class);
        // Falls back to the given default when the remote-config module is not available.
        return api != null ? api.get(key, defaultValue) : defaultValue;
    }

    @Override
    public void addListener(ConfigBatchListener listener) {
        // ignore
    }

    @Override
    public boolean subscribe(@Nullable String key,  ConfigListener listener) {
        if (key == null || listener == null) {
            return false;
        }
        return getBoolean(key, false, listener);
    }
}
