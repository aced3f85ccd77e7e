/*
 * Declares what a config delegate must offer: a full refresh, stopping AB experiment updates,
 * applying a version with a flag, reacting to a logging state string, a background sync, and
 * access to a header listener and a context. The nested context hands out the stores, caches,
 * pairs and dispatcher that other code reads. Its key-based lookups may return null, while its
 * store getters are marked non-null.
 */
package xmg.mobilebase.arch.config.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.callback4.NamedValueListener;
import app.remoteconfig.ExpDataStore;
import xmg.mobilebase.arch.config.internal.ab.ABStore;
import xmg.mobilebase.arch.config.internal.ab.PresetAbFunction;
import xmg.mobilebase.arch.config.internal.abexp.ABExpCache;
import xmg.mobilebase.arch.config.internal.abexp.ABExpPairs;
import xmg.mobilebase.arch.config.internal.abexp.ABExpStore;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.foundation.function.Supplier;

public interface ConfigDelegate {
    void refreshAll();

    void disableAbExpUpdate();

    void applyConfig(@Nullable String version, boolean flag);

    void onLoggingStateChanged(@Nullable String state);

    @WorkerThread
    void startSync();

    @NonNull
    NamedValueListener header();

    @NonNull
    ConfigContext context();

    public interface ConfigListener {
    }

    public interface ConfigContext {

        @NonNull
        ABExpStore getAbExpManager();

        @NonNull
        PresetAbFunction getAbManager();

        @Nullable
        Supplier<Boolean> getFlagSupplier(@NonNull String val);

        @NonNull
        ABExpPairs getExpPairs();

        @Nullable
        ABExpPairs.ABExpItem getExpPair(@NonNull String key);

        void clearAbSnapshot(@Nullable String key);

        @NonNull
        ExpDataStore getTrackStore();

        @NonNull
        ABStore getAbPolicy();

        @NonNull
        EventDispatcher getEventDispatcher();

        @NonNull
        ABExpCache getAbExpConfig();

    }
}
