/*
 * Reads the RequestDetail tag attached to an OkHttp call's request. getTag returns the tag and
 * getTagConfig returns its config, each giving null when the call, request or tag is absent.
 */
package app.tracing;

import androidx.annotation.Nullable;

import connect.RequestDetail;

import okhttp3.Call;

public class CallTags {
    @Nullable
    public static RequestDetail getTag(@Nullable Call call) {
        return call != null && call.request() != null ? call.request().tag(RequestDetail.class) : null;
    }

    @Nullable
    public static RequestDetail.Config getTagConfig(@Nullable Call call) {
        if (call != null && call.request() != null) {
            RequestDetail requestDetail = call.request().tag(RequestDetail.class);
            if (requestDetail != null) {
                return requestDetail.getConfig();
            }
        }
        return null;
    }
}
