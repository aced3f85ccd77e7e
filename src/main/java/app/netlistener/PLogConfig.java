package app.netlistener;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

/**
 * Event listener of the shared OkHttp client when degrade (tester) mode is on: every step of each
 * call is logged with the milliseconds since the call started. One instance serves every call of
 * the client, so the start time is kept per call.
 */
public class PLogConfig extends EventListener {

    private static final String TAG = "PLogConfig";

    private final Map<Call, Long> startTimes = new ConcurrentHashMap<>();

    private void log(@NonNull Call call, @NonNull String step, @Nullable Object detail) {
        Long start = startTimes.get(call);
        long elapsed = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        Logger.d(TAG, "%s +%dms %s %s", step, elapsed, call.request().url(), detail == null ? "" : detail);
    }

    @Override
    public void callStart(@NonNull Call call) {
        startTimes.put(call, SystemClock.elapsedRealtime());
        log(call, "callStart", null);
    }

    @Override
    public void dnsEnd(@NonNull Call call, @NonNull String domainName, @NonNull List<InetAddress> inetAddressList) {
        log(call, "dnsEnd", inetAddressList);
    }

    @Override
    public void connectEnd(@NonNull Call call, @NonNull InetSocketAddress inetSocketAddress, @NonNull Proxy proxy, @Nullable Protocol protocol) {
        log(call, "connectEnd", protocol);
    }

    @Override
    public void responseHeadersEnd(@NonNull Call call, @NonNull Response response) {
        log(call, "responseHeadersEnd", response.code());
    }

    @Override
    public void callEnd(@NonNull Call call) {
        log(call, "callEnd", null);
        startTimes.remove(call);
    }

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        log(call, "callFailed", ioe);
        startTimes.remove(call);
    }
}
