/*
 * Fixes QuickResult's error type to HttpError. Both constructors pass straight through, and the
 * three-argument form keeps the default empty extras map.
 */
package xmg.mobilebase.arch.quickcall;

import androidx.annotation.Nullable;

import java.util.Map;

import okhttp3.Response;

import xmg.mobilebase.basekit.http.entity.HttpError;

public class QuickHttpResult<T> extends QuickResult<T, HttpError> {
    public QuickHttpResult(@Nullable Response response, @Nullable T body, @Nullable String message, @Nullable HttpError httpError, @Nullable Map<String, Object> extras) {
        super(response, body, message, httpError, extras);
    }

    public QuickHttpResult(@Nullable Response response, @Nullable T body, @Nullable String message) {
        super(response, body, message);
    }
}
