package app.remoteconfig3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.callback4.NamedValueListener;
import log.Logger;
import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.config.internal.ConfigFacade;

/**
 * Trigger of the processes that do not update remote config themselves (ConfigInitializer picks
 * it outside the main process): they read what the main process stored, so every sync, apply and
 * update request is dropped. The header is the shared config header.
 */
public class NoopRemoteConfigTrigger extends ContextTrigger {

    private static final String TAG = "RemoteConfig.NoopTrigger";

    public NoopRemoteConfigTrigger(ListenerManager configMgr, final EventDispatcher dispatcher) {
        super(configMgr, dispatcher);
    }

    @Override
    public void startSync() {
        Logger.d(TAG, "startSync ignored in this process");
    }

    @Override
    public void applyConfig(@Nullable String version, boolean flag) {
        Logger.d(TAG, "applyConfig %s ignored in this process", version);
    }

    @Override
    public void refreshAll() {
    }

    @Override
    public void onLoggingStateChanged(@Nullable String state) {
    }

    @Override
    public void disableAbExpUpdate() {
    }

    @Override
    public void onAbExpUpdate(@Nullable List<String> keys, @Nullable Long oversion, String reason) {
    }

    @Override
    public void onPreloadDone() {
    }

    @Override
    public void onConfigChanged(String key) {
    }

    @NonNull
    @Override
    public NamedValueListener header() {
        return ConfigFacade.getInstance().getHeader();
    }
}
