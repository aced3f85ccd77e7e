/*
 * Reads config values and AB switches from the engine singleton, fetched anew on every call. init
 * copies the properties, installs AppConfigSource as provider and then starts the engine. The
 * typed getters go through get with a null default and treat null or empty text as absent. They
 * trim and parse the text, falling back to the caller's default with a warning on bad text. header
 * takes a snapshot of the gateway name and value at call time.
 */
package com.melvetor.bg.mbasic.remoteconfig;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.service.AutoService;
import com.google.gson.Gson;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.HashMap;
import java.util.Map;

import app.callback4.NamedValueListener;
import xmg.mobilebase.arch.config.RemoteConfig;

/**
 * RemoteConfigApi over the remote config engine (xmg.mobilebase.arch.config.RemoteConfig):
 * config values come from its string store, AB switches from its boolean reads. Until the engine
 * has a provider (init sets AppConfigSource), it answers every read with the caller's default.
 */
@AutoService(RemoteConfigApi.class)
public class RemoteConfigApiImpl implements RemoteConfigApi {
    private static final String TAG = "RemoteConfigApiImpl";

    /**
     * One Gson instance shared by every getObject call.
     */
    private final Gson gson = new Gson();
    /**
     * A copy of what init received, read only by getProperty. AppConfigSource keeps its own
     * separate copy.
     */
    private final Map<String, String> properties = new HashMap<>();

    private static RemoteConfig engine() {
        return RemoteConfig.getInstance();
    }

    @Override
    public void init(@NonNull Map<String, String> properties) {
        // A repeated init adds or replaces keys but never removes any.
        this.properties.putAll(properties);
        Log.info(TAG, "init properties %s", properties);
        // the engine builds its instance from the app's source; until then it answers defaults
        RemoteConfig.setProvider(new AppConfigSource(properties));
        // Each init call installs a new source and starts the engine again.
        engine().start();
    }

    /**
     * The value given to init for key, e.g. "abtestAppKey".
     */
    @Nullable
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public boolean isFlowControl(String key, boolean defValue) {
        return engine().getBooleanDefault(key, defValue);
    }

    @Override
    public String get(String key, @Nullable String defValue) {
        return engine().getString(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        // The null default lets absence be detected here. For example, " 42 " gives 42. "4.2",
        // "abc" and the int-overflowing "3000000000" all give defValue with a warning.
        String value = get(key, null);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.warn(TAG, "getInt %s not a number: %s", key, value);
            return defValue;
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        String value = get(key, null);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            // Same rule as getInt over the long range, so "3000000000" parses here.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.warn(TAG, "getLong %s not a number: %s", key, value);
            return defValue;
        }
    }

    @Override
    public double getDouble(String key, double defValue) {
        String value = get(key, null);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            // Double.parseDouble also accepts forms such as "1e3" (1000.0) and "NaN", which are
            // returned as parsed.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            Log.warn(TAG, "getDouble %s not a number: %s", key, value);
            return defValue;
        }
    }

    /**
     * A config value of "true" or "false" (any case); anything else gives defValue.
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = get(key, null);
        // The text is trimmed first, so " TRUE " gives true. A null value passes null to
        // equalsIgnoreCase, which returns false, so it ends at defValue.
        if ("true".equalsIgnoreCase(value == null ? null : value.trim())) {
            return true;
        }
        if ("false".equalsIgnoreCase(value == null ? null : value.trim())) {
            return false;
        }
        return defValue;
    }

    @Nullable
    @Override
    public <T> T getObject(String key, Class<T> clazz) {
        String value = get(key, null);
        // Empty text returns null before Gson runs. Malformed JSON makes Gson throw a runtime
        // exception, which is caught below.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return gson.fromJson(value, clazz);
        } catch (RuntimeException e) {
            Log.warn(TAG, "getObject %s not %s: %s", key, clazz.getSimpleName(), e.toString());
            return null;
        }
    }

    @NonNull
    @Override
    public ConfigEntry header() {
        // A null gateway gives "" for both name and value. Both are read once here, so the
        // returned entry does not follow later changes.
        final NamedValueListener gateway = engine().getGatewayConfig();
        final String name = gateway == null ? "" : gateway.name();
        final String value = gateway == null ? "" : gateway.value();
        return new ConfigEntry() {
            @NonNull
            @Override
            public String name() {
                return name;
            }

            @NonNull
            @Override
            public String value() {
                return value;
            }
        };
    }

    @Override
    public void explicitUpdate() {
        engine().refresh();
    }

    @Override
    public void onLoggingStateChanged(@Nullable String uid) {
        // uid is passed to the engine as given, null included.
        engine().setUid(uid);
    }

    @Override
    public void clear() {
        engine().clearCache();
    }

    @Nullable
    @Override
    public Object interceptor() {
        return engine().createInterceptor();
    }
}
