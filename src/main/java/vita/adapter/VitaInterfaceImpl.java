/*
 * Supplies the hooks that the Vita framework requests through IVitaInterface. Its own answers are
 * the application Context and launch time from AppContext, storage built by MmkvStorage, a config
 * center that reads flags and values from the app's RemoteConfigApi, and a null request-header
 * map. Every other hook defers to the interface's default method.
 */
package vita.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.Map;

import vita.mmkv.MmkvStorage;
import app.config6.AppContext;
import xmg.mobilebase.arch.vita.IConfigCenter;
import xmg.mobilebase.arch.vita.IForeground;
import xmg.mobilebase.arch.vita.IVitaInterface;
import xmg.mobilebase.arch.vita.IVitaSecurity;
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.arch.vita.client.VitaClient;
import xmg.mobilebase.arch.vita.downgrade.VitaDowngradeFetch;
import xmg.mobilebase.arch.vita.module.LowPower;
import xmg.mobilebase.arch.vita.reporter.ErrorReporter;
import xmg.mobilebase.arch.vita.storage.IVitaMMKV;

public class VitaInterfaceImpl implements IVitaInterface {

    @NonNull
    @Override
    public Context getContext() {
        return AppContext.getContext();
    }

    @Override
    public boolean isDebug() {
        return IVitaInterface.super.isDebug();
    }

    @Override
    public String manualFetchApi() {
        return IVitaInterface.super.manualFetchApi();
    }

    @NonNull
    @Override
    public String replaceCndHost(String url) {
        return IVitaInterface.super.replaceCndHost(url);
    }

    @NonNull
    @Override
    public IVitaMMKV provideMmkv(@NonNull String id, boolean multiProcess, @Nullable String cryptKey) {
        return new MmkvStorage(id, multiProcess, cryptKey);
    }

    @Nullable
    @Override
    public IConfigCenter provideConfigCenter() {
        return new IConfigCenter() {
            @Nullable
            @Override
            public String getExpValue(@NonNull String key, @Nullable String defaultVal) {
                return null;
            }

            @Override
            public boolean isFlowControl(@NonNull String key, boolean defaultValue) {
                // Key and default pass through unchanged to RemoteConfigApi.isFlowControl.
                RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
                return remoteConfigApi.isFlowControl(key, defaultValue);
            }

            @Override
            public String getConfiguration(@NonNull String key, @Nullable String defaultVal) {
                RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
                // String settings use RemoteConfigApi.get with the same key and default.
                return remoteConfigApi.get(key, defaultVal);
            }
        };
    }

    /**
     * Reports the launch time kept by AppContext as the framework's start time.
     */
    @Override
    public long appStartTime() {
        return AppContext.getLaunchTime();
    }

    @Override
    public VitaManager.IVitaReporter provideVitaReporter() {
        return IVitaInterface.super.provideVitaReporter();
    }

    @Override
    public ErrorReporter provideErrorReporter() {
        return IVitaInterface.super.provideErrorReporter();
    }

    @Override
    public Map<String, String> assembleRequestHeader() {
        return null;
    }

    @Override
    public boolean useVitaClient() {
        return IVitaInterface.super.useVitaClient();
    }

    @Nullable
    @Override
    public VitaDowngradeFetch provideDowngradeFetch() {
        return IVitaInterface.super.provideDowngradeFetch();
    }

    @Nullable
    @Override
    public IForeground provideForeground() {
        return IVitaInterface.super.provideForeground();
    }

    @Nullable
    @Override
    public LowPower provideLowPower() {
        return IVitaInterface.super.provideLowPower();
    }

    @Nullable
    @Override
    public IVitaSecurity provideVitaSecurity() {
        return IVitaInterface.super.provideVitaSecurity();
    }

    @Nullable
    @Override
    public VitaClient.Env vitaClientEnv() {
        return IVitaInterface.super.vitaClientEnv();
    }

    @Override
    public boolean reportLoadWhenUpdating() {
        return IVitaInterface.super.reportLoadWhenUpdating();
    }
}
