package xmg.mobilebase.arch.vita;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.arch.vita.client.VitaClient;
import xmg.mobilebase.arch.vita.downgrade.VitaDowngradeFetch;
import xmg.mobilebase.arch.vita.module.LowPower;
import xmg.mobilebase.arch.vita.reporter.ErrorReporter;
import xmg.mobilebase.arch.vita.storage.IVitaMMKV;

/**
 * What the app gives the component manager: its context, storage, config switches, the component
 * service's address and request headers. Methods with a body are optional.
 */
public interface IVitaInterface {

    @NonNull
    Context getContext();

    default boolean isDebug() {
        return false;
    }

    /**
     * Scheme and host of the app's component service; empty when the app has none, and then no
     * component is fetched.
     */
    @NonNull
    default String providerHost() {
        return "";
    }

    /**
     * The path, on providerHost(), of the query for the newest component versions.
     */
    default String manualFetchApi() {
        return "/api/app/v1/components/latest";
    }

    /**
     * The download URL to use for url (e.g. with the app's own CDN host).
     */
    @NonNull
    default String replaceCndHost(String url) {
        return url;
    }

    @NonNull
    IVitaMMKV provideMmkv(@NonNull String id, boolean multiProcess, @Nullable String cryptKey);

    @Nullable
    IConfigCenter provideConfigCenter();

    long appStartTime();

    @Nullable
    default VitaManager.IVitaReporter provideVitaReporter() {
        return null;
    }

    @Nullable
    default ErrorReporter provideErrorReporter() {
        return null;
    }

    @Nullable
    Map<String, String> assembleRequestHeader();

    default boolean useVitaClient() {
        return false;
    }

    @Nullable
    default VitaDowngradeFetch provideDowngradeFetch() {
        return null;
    }

    @Nullable
    default IForeground provideForeground() {
        return null;
    }

    @Nullable
    default LowPower provideLowPower() {
        return null;
    }

    @Nullable
    default IVitaSecurity provideVitaSecurity() {
        return null;
    }

    @Nullable
    default VitaClient.Env vitaClientEnv() {
        return null;
    }

    default boolean reportLoadWhenUpdating() {
        return false;
    }
}
