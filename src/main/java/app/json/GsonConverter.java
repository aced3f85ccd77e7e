/*
 * Implements JsonConverter with one shared Gson instance. Both directions catch any exception, log
 * it and return null, so callers get null instead of an exception for malformed JSON or objects
 * Gson cannot serialize.
 */
package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import log.Logger;

/**
 * Gson implementation for framework-wide JSON conversion.
 */
public class GsonConverter extends JsonConverter {

    private static final Gson gson = new Gson();
    private static final JsonParser parser = new JsonParser();

    @Override
    @Nullable
    public <T> T fromJson(@Nullable String json, @NonNull Class<T> clazz) {
        try {
            // Gson also returns null for null or empty input, which callers cannot tell apart from
            // a failure.
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.e("Almighty.GsonConverter", "fromJson failed", e);
            return null;
        }
    }

    @Override
    @Nullable
    public <T> String toJson(@Nullable T obj) {
        try {
            return gson.toJson(obj);
        } catch (Exception e) {
            Logger.e("Almighty.GsonConverter", "toJson failed", e);
            return null;
        }
    }
}
