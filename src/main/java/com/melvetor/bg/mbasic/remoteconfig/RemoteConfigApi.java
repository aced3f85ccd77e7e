package com.melvetor.bg.mbasic.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.Map;

/**
 * Remote config and AB switches of the app. isFlowControl reads an AB switch, get and the typed
 * getters read a config value (the typed ones parse its text, getObject as JSON).
 */
@Api(isSingleton = true)
public interface RemoteConfigApi {

    /**
     * Starts the remote config engine with the app's numbers and keys (remoteConfigAppNumber,
     * mangoConfigAppNumber, abtestAppKey, reportGroupId, abtestLowestVersion).
     */
    void init(@NonNull Map<String, String> properties);

    boolean isFlowControl(String key, boolean defValue);

    String get(String key, @Nullable String defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    double getDouble(String key, double defValue);

    boolean getBoolean(String key, boolean defValue);

    /**
     * The value of key parsed as JSON into clazz; null when absent or not parseable.
     */
    @Nullable
    <T> T getObject(String key, Class<T> clazz);

    /**
     * The request header that carries the local config version to the gateway.
     */
    @NonNull
    ConfigEntry header();

    /**
     * Asks the engine to fetch the latest config now.
     */
    void explicitUpdate();

    /**
     * The user id the AB switches are computed for; empty when logged out.
     */
    void onLoggingStateChanged(@Nullable String uid);

    /**
     * Drops the cached config and AB values.
     */
    void clear();

    /**
     * The engine's request interceptor (an okhttp3.Interceptor that adds the config version header
     * and reads the gateway's answers), or null when the engine has none.
     */
    @Nullable
    Object interceptor();
}
