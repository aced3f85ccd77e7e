package request;

import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Request;

import xmg.mobilebase.basekit.http.entity.RequestInfo;

/**
 * The RequestInfo a request carries as its tag (network info for GSLB, the trace of the lookup).
 */
public final class RequestUtil {
    private RequestUtil() {
    }

    @Nullable
    public static RequestInfo getRequestInfo(@Nullable Call call) {
        if (call == null) {
            return null;
        }
        Request request = call.request();
        return request != null ? request.tag(RequestInfo.class) : null;
    }

    @Nullable
    public static RequestInfo.TraceInfo getTraceInfo(@Nullable Call call) {
        RequestInfo info = getRequestInfo(call);
        return info != null ? info.traceInfo : null;
    }
}
