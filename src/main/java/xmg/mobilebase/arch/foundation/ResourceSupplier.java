package xmg.mobilebase.arch.foundation;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * clientWith and gsonWith return Suppliers; the modifier receives the internal instance and may
 * return a changed or new one.
 */
@SuppressWarnings({"NullableProblems", "unused"})
public interface ResourceSupplier {
    /**
     * Supply main thread Handler
     *
     * @return main thread {@link android.os.Handler}.
     */
    Handler main();

    /**
     * Supply okhttp client output with no params.
     *
     * @return Supplier of OkHttpClient.
     */
    Supplier<OkHttpClient> clientWith(@Nullable Function<OkHttpClient, OkHttpClient> modifier);

    /**
     * Supply gson with no params.
     *
     * @param modifier modify internal gson.
     * @return Supplier of Gson.
     */
    Supplier<Gson> gsonWith(@Nullable Function<Gson, Gson> modifier);

    Supplier<Gson> safeGson();

    // Collects key/value pairs into a JSON RequestBody; putSupplier takes a Supplier instead of a
    // fixed value.
    interface JsonBodyBuilder {

        JsonBodyBuilder put(String key, @Nullable Object value);

        JsonBodyBuilder putSupplier(String key, Supplier<?> value);

        RequestBody build();

        /**
         * Marked non-null so callers may log the builder without a null check.
         */
        @NonNull
        @Override
        String toString();
    }

    JsonBodyBuilder newJsonBuilder();
}
