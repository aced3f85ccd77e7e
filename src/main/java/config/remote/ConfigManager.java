/*
 * Gives the app one shared entry point to remote configuration, forwarding every lookup and
 * subscription to a ConfigProvider that is created by reflection from the class passed to
 * setProviderClass. Until a provider class is set, or while creating it fails, lookups return the
 * caller's default, subscribe returns false and listener registration does nothing. The static
 * helpers go through the same singleton, so setProviderClass must be called on getInstance()
 * before values come from a real provider.
 */
package config.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConfigManager implements ConfigProvider {

    private static final Map<String, JSONObject> jsonCache = new ConcurrentHashMap<>();

    private static volatile ConfigManager instance;

    @Deprecated
    public static ConfigManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two racing threads from each
        // creating a manager.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    private ConfigProvider provider;

    private ConfigProvider resolveProvider() {
        // The provider is built only when none is cached; if newInstance throws, the error is
        // printed, the field stays null and the next call tries again.
        if (provider == null && providerClass != null) {
            try {
                provider = providerClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return provider;
    }

    @Deprecated
    @Override
    public void addListener(@NonNull ConfigBatchListener listener) {
        ConfigProvider provider = resolveProvider();
        if (provider != null) {
            provider.addListener(listener);
        }
    }

    @Deprecated
    @Override
    public void registerObserver(@NonNull ConfigObserverHandle handle) {
        ConfigProvider provider = resolveProvider();
        if (provider != null) {
            provider.registerObserver(handle);
        }
    }

    @Deprecated
    @Override
    public boolean getBoolean(@NonNull String key, boolean defaultValue, @NonNull ConfigListener listener) {
        ConfigProvider provider = resolveProvider();
        if (provider != null) {
            return provider.getBoolean(key, defaultValue, listener);
        }
        return defaultValue;
    }

    @Deprecated
    @Override
    public boolean subscribe(@NonNull String key, @NonNull ConfigListener listener) {
        ConfigProvider provider = resolveProvider();
        if (provider != null) {
            return provider.subscribe(key, listener);
        }
        return false;
    }

    @Deprecated
    @Override
    @Nullable
    public String getConfiguration(@NonNull String key, @Nullable String defaultValue) {
        ConfigProvider provider = resolveProvider();
        if (provider != null) {
            return provider.getConfiguration(key, defaultValue);
        }
        return defaultValue;
    }

    private ConfigManager() {
    }

    @Nullable
    public static String getConfigValue(@NonNull String key, @Nullable String defaultValue) {
        return getInstance().getConfiguration(key, defaultValue);
    }

    public static boolean getBooleanConfig(@NonNull String key, boolean defaultValue, @NonNull ConfigListener listener) {
        return getInstance().getBoolean(key, defaultValue, listener);
    }


    private Class<? extends ConfigProvider> providerClass;

    public void setProviderClass(Class<? extends ConfigProvider> providerClass) {
        this.providerClass = providerClass;
        // Clearing the cached provider makes resolveProvider build an instance of the new class on
        // next use instead of keeping one made from the previous class.
        this.provider = null;
    }
}
