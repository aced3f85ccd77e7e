/*
 * Hands out shared resources as suppliers built with Functions.cache. Client and Gson are given
 * either as the shared supplier or, when a modifier is passed, as a new supplier that applies the
 * modifier to the shared instance on first get. JSON request bodies come from JsonBuilder, which
 * collects key/value pairs, resolves any suppliers among them at build time and serializes the map
 * with the shared Gson.
 */
package xmg.mobilebase.arch.foundation.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import xmg.mobilebase.arch.foundation.AppTools;
import xmg.mobilebase.arch.foundation.DeviceTools;
import xmg.mobilebase.arch.foundation.Environment;
import xmg.mobilebase.arch.foundation.ResourceSupplier;
import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

/**
 * Shared resources: the main-thread handler, one OkHttpClient and one Gson (each built on first
 * use), and JSON request bodies.
 */
public class ResourceSupplierImpl implements ResourceSupplier {

    /**
     * Content type of every body made by JsonBuilder.build().
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Supplier<DeviceTools> deviceTools;
    private final Supplier<AppTools> appTools;
    private final Environment environment;
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread whichever thread
     * asked for it.
     */
    private final Supplier<Handler> main = Functions.cache(() -> new Handler(Looper.getMainLooper()));
    private final Supplier<OkHttpClient> client = Functions.cache(OkHttpClient::new);
    private final Supplier<Gson> gson = Functions.cache(Gson::new);

    public ResourceSupplierImpl(Supplier<DeviceTools> deviceTools, Supplier<AppTools> appTools, Environment environment) {
        this.deviceTools = deviceTools;
        this.appTools = appTools;
        this.environment = environment;
    }

    @Override
    public Handler main() {
        return main.get();
    }

    /**
     * The shared client, or what the modifier makes of it (worked out once, on first get).
     */
    @Override
    public Supplier<OkHttpClient> clientWith(@Nullable Function<OkHttpClient, OkHttpClient> modifier) {
        // A null modifier returns the shared supplier itself. Otherwise every call creates a new
        // supplier, so two calls with modifiers produce two separately derived clients.
        return modifier == null ? client : Functions.cache(() -> modifier.apply(client.get()));
    }

    @Override
    public Supplier<Gson> gsonWith(@Nullable Function<Gson, Gson> modifier) {
        // Same scheme as clientWith, over the shared Gson.
        return modifier == null ? gson : Functions.cache(() -> modifier.apply(gson.get()));
    }

    @Override
    public Supplier<Gson> safeGson() {
        return gson;
    }

    @Override
    public JsonBodyBuilder newJsonBuilder() {
        // Each builder gets the shared Gson supplier, not a Gson, so no Gson is created until a
        // body is built.
        return new JsonBuilder(gson);
    }

    /**
     * Keeps the pairs in the order put; suppliers are asked for their values when the body is
     * built.
     */
    static class JsonBuilder implements JsonBodyBuilder {
        private final Supplier<Gson> gson;
        /**
         * LinkedHashMap keeps insertion order in the JSON. Putting a key twice keeps its first
         * position but the last value.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        JsonBuilder(Supplier<Gson> gson) {
            this.gson = gson;
        }

        @Override
        public JsonBodyBuilder put(String key, @Nullable Object value) {
            values.put(key, value);
            return this;
        }

        @Override
        public JsonBodyBuilder putSupplier(String key, Supplier<?> value) {
            // The supplier itself is stored and is only resolved in resolved(), so its value
            // reflects the moment the body is built.
            values.put(key, value);
            return this;
        }

        /**
         * Builds a new map on each call, leaving values untouched. Every build() or toString()
         * therefore asks the suppliers again and may see different values. For example, put("a",1)
         * and putSupplier("t",()->42) serialize as {"a":1,"t":42}.
         */
        private Map<String, Object> resolved() {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof Supplier ? ((Supplier<?>) v).get() : v);
            }
            return map;
        }

        @Override
        public RequestBody build() {
            // The body is the same string toString() returns, so logging the builder shows exactly
            // what is sent.
            return RequestBody.create(JSON, toString());
        }

        @NonNull
        @Override
        public String toString() {
            return gson.get().toJson(resolved());
        }
    }
}
