/*
 * Holds one call's outcome: the raw OkHttp response, the decoded body, a message, a typed error
 * and a mutable extras map. The code and success flag are read from the raw response and become 0
 * and false when it is absent.
 */
package xmg.mobilebase.arch.quickcall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import xmg.mobilebase.fastweb.FastWebDetailModel;

public class QuickResult<T, ET> {
    @Nullable
    private final ET error;

    @Nullable
    private final Response rawResponse;

    private final T body;

    @Deprecated
    private final String message;

    /**
     * Starts as an empty map. The five-argument constructor replaces it with the caller's map,
     * which may be null, so both setters check for null and then do nothing.
     */
    @Nullable
    private Map<String, Object> extras = new HashMap();

    public static String HAS_SEND_EXTRA_KEY = "EXTRAINFO_KEY_FOR_LL_HASSEND";

    public void setFastWebDetail(@NonNull FastWebDetailModel fastWebDetailModel) {
        Map<String, Object> map = extras;
        if (map != null) {
            map.put("fastWebDetailModel", fastWebDetailModel);
        }
    }

    public void setHasSend(boolean hasSend) {
        Map<String, Object> map = extras;
        if(map != null) {
            map.put(HAS_SEND_EXTRA_KEY, Boolean.valueOf(hasSend));
        }
    }

    public QuickResult(@Nullable Response response, @Nullable T body, @Nullable String message, @Nullable ET error, @Nullable Map<String, Object> extras) {
        this.rawResponse = response;
        this.body = body;
        this.message = message;
        this.extras = extras;
        this.error = error;
    }

    public QuickResult(@Nullable Response response, @Nullable T body, @Nullable String message) {
        this.rawResponse = response;
        this.body = body;
        this.message = message;
        this.error = null;
    }

    @Nullable
    public T getBody() {
        return this.body;
    }

    /**
     * 0 means there is no raw response, not an HTTP status.
     */
    public int getCode() {
        Response response = this.rawResponse;
        if (response != null) {
            return response.code();
        }
        return 0;
    }

    @Nullable
    @Deprecated
    public String getMessage() {
        return this.message;
    }

    @Nullable
    public ET getError() {
        return this.error;
    }

    public boolean isSuccessful() {
        Response response = this.rawResponse;
        return response != null && response.isSuccessful();
    }

    @Nullable
    public Response getRawResponse() {
        return this.rawResponse;
    }
}
