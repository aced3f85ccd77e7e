/*
 * Lazily built singleton that forwards value reads, flag writes and version or id lookups to
 * app.config5.RemoteConfig. It also supplies the named header listener that carries the config
 * version. That listener's onChange passes non-null values to the static delegate, so setDelegate
 * has to run before any change is delivered. ConfigInitializer sets the delegate before it posts
 * the task that first calls getInstance.
 */
package xmg.mobilebase.arch.config.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback4.NamedValueListener;
import app.config5.RemoteConfig;
import remoteconfig.ConfigSuppliers;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

public class ConfigFacade {
    private static volatile ConfigFacade instance;
    /**
     * Static, and set only through setDelegate; while it is null, a non-null header change makes
     * onChange throw a NullPointerException.
     */
    private static ConfigDelegate delegate;

    /**
     * Header value in the form "V4:" + configValueB + "." + padded version, so parts B and P give
     * "V4:B.P".
     */
    private Supplier<String> versionSupplier = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return "V4:" + ConfigSuppliers.configValueB.get() + "." + ConfigUtils.paddedVersion();
        }
    });

    /**
     * The listener reports the header name "VOLANTIS-CONFIG" and reads its value from
     * versionSupplier each time value() is called.
     */
    private Supplier<NamedValueListener> headerSupplier = Functions.cache(new Supplier<NamedValueListener>() {
        @Override
        public NamedValueListener get() {
            return new NamedValueListener() {
                @Override
                public void onChange(@Nullable String version) {
                    if (version != null) {
                        delegate.applyConfig(version, false);
                    }
                }

                @NonNull
                @Override
                public String name() {
                    return "VOLANTIS-CONFIG";
                }

                @NonNull
                @Override
                public String value() {
                    return versionSupplier.get();
                }
            };
        }
    });

    /**
     * Reloads RemoteConfig; because the class is a singleton, this happens on the first
     * getInstance call.
     */
    private ConfigFacade() {
        initConfig();
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock while still
     * seeing a fully constructed instance.
     */
    public static ConfigFacade getInstance() {
        if (instance == null) {
            synchronized (ConfigFacade.class) {
                if (instance == null) {
                    instance = new ConfigFacade();
                }
            }
        }
        return instance;
    }

    public static void setDelegate(@NonNull ConfigDelegate delegate) {
        ConfigFacade.delegate = delegate;
    }

    private void initConfig() {
        RemoteConfig.reload();
    }

    public void flushPending() {
        RemoteConfig.getInstance().isEnabled();
    }

    public String getStringValue(String key, @Nullable String defValue) {
        return RemoteConfig.getInstance().getValue(key, defValue);
    }

    public String getVersionKey() {
        return RemoteConfig.getInstance().getAppVersion();
    }

    public String getToken() {
        return RemoteConfig.getInstance().getUid();
    }

    public NamedValueListener getHeader() {
        return headerSupplier.get();
    }

    public void setBoolValue(@NonNull String key, boolean value) {
        RemoteConfig.getInstance().setFlag(key, value);
    }

    public void removeValue(String value) {
        RemoteConfig.getInstance().setScene(value);
    }
}
