package servertime;

import android.os.SystemClock;

import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

import xmg.mobilebase.putils.NumberUtils;

/**
 * Keeps a server clock estimate as the last server timestamp plus the elapsed realtime since it
 * was applied, so device wall-clock changes do not shift it. Until the first sync, serverTime is
 * the device clock at construction.
 */
public class ServerTimeSync {
    private static ServerTimeSync instance;
    private volatile boolean synced;
    private volatile boolean requesting = false;
    private final AtomicInteger retryCount = new AtomicInteger(0);
    private long bootElapsedRealtime = SystemClock.elapsedRealtime();
    private long serverTime = System.currentTimeMillis();
    private TimeSyncListener listener;

    private ServerTimeSync() {}

    public static ServerTimeSync getInstance() {
        if (instance == null) {
            synchronized (ServerTimeSync.class) {
                if (instance == null) {
                    instance = new ServerTimeSync();
                }
            }
        }
        return instance;
    }

    /**
     * Counts consecutive failures: calls 1 to 4 send a new request and the fifth gives up. Only a
     * successful apply resets the count, so later failures keep returning false.
     */
    private boolean retrySync() {
        int count = retryCount.incrementAndGet();
        Log.info("ServerTime", "retry count = %s", count);
        if (count <= 4) {
            return requestServerTime();
        }
        return false;
    }

    /**
     * Non-positive values are ignored, so a missing or zero time never marks the clock as synced.
     */
    private void applyServerTime(long value) {
        if (value <= 0) {
            return;
        }
        synced = true;
        serverTime = value;
        // getCurrentServerTime measures elapsed time from this moment, so it must be taken
        // together with serverTime.
        bootElapsedRealtime = SystemClock.elapsedRealtime();
        retryCount.set(0);
        // The listener is read once into a local, so a concurrent setListener(null) cannot clear
        // it between the check and the call.
        TimeSyncListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onServerTimeSynced();
        }
        Log.info("ServerTime", "sync serverTime success, proofreadServerTime = %s,proofreadBootRunningTime = %s", serverTime,
                bootElapsedRealtime);
    }

    /**
     * Returns false only when a request is already in flight. True means a request was enqueued,
     * not that it succeeded.
     */
    public boolean requestServerTime() {
        Log.info("ServerTime", "sync ServerTime isSyncing = %s , isSyncSuccess = %s,", requesting, synced);
        if (requesting) {
            return false;
        }
        requesting = true;
        QuickCall.newBuilder(DomainManager.getInstance().getApiDomain() + "/api/server/_stm")
                .build()
                .enqueue(new QuickCall.ResponseCallback<String>() {
                    @Override
                    public void onFailure(IOException exception) {
                        // The flag is cleared before retrying because retrySync calls
                        // requestServerTime, which would otherwise see a request in flight and do
                        // nothing.
                        requesting = false;
                        retrySync();
                    }

                    @Override
                    public void onResponse(QuickHttpResult<String> result) {
                        requesting = false;
                        String body = result.getBody();
                        Response response = result.getRawResponse();
                        // Round trips of 2000 ms or more are retried, because the returned time
                        // could already be stale by that much.
                        if (!result.isSuccessful() || body == null || response == null
                                || response.receivedResponseAtMillis() - response.sentRequestAtMillis() >= 2000) {
                            retrySync();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(body);
                            // A body without server_time, or one that fails to parse, neither
                            // applies nor retries, so syncing stops until someone calls again.
                            if (json.has("server_time")) {
                                long parsedTime = json.optLong("server_time");
                                if (parsedTime > 0) {
                                    applyServerTime(parsedTime);
                                } else {
                                    retrySync();
                                }
                            }
                        } catch (JSONException error) {
                            Log.errorWithThrowable("ServerTime", "parse json failed", error);
                        }
                    }
                });
        return true;
    }

    /**
     * Takes the time from an ordinary API response. It is skipped while a dedicated request is in
     * flight or once synced, and it has a stricter round-trip limit of 1000 ms.
     */
    public void syncFromResponse(QuickHttpResult<String> result) {
        if (requesting || synced || result == null || !result.isSuccessful()) {
            return;
        }
        try {
            Response response = result.getRawResponse();
            if (response == null) {
                return;
            }
            if (response.receivedResponseAtMillis() - response.sentRequestAtMillis() >= 1000) {
                Log.info("ServerTime",
                        "syncServerTimeByResponse apiCostTime = %s",
                        response.receivedResponseAtMillis() - response.sentRequestAtMillis());
                return;
            }
            // The header is "base|offset" and both parts default to 0, so "1000|250" gives 1250. A
            // missing header splits into a single part and is ignored.
            String timeInfo = response.header("yak-timeinfo", "");
            Log.info("ServerTime", "syncServerTimeByResponse serverTimeStr = %s", timeInfo);
            String[] parts = timeInfo.split("\\|");
            if (parts.length > 1) {
                long base = NumberUtils.parseLong(parts[0], 0L);
                int offset = NumberUtils.parseInt(parts[1], 0);
                long adjustedTime = base + offset;
                if (adjustedTime > 0) {
                    Log.info("ServerTime", "syncServerTimeByResponse serverTime = %s, handleTime = %s", adjustedTime, offset);
                    applyServerTime(adjustedTime);
                }
            }
        } catch (Throwable ignored) {}
    }

    public void setListener(TimeSyncListener listener) {
        this.listener = listener;
    }

    /**
     * Example: serverTime 5000 applied at elapsed 100, read at elapsed 400, gives 5300.
     */
    public long getCurrentServerTime() {
        return serverTime + (SystemClock.elapsedRealtime() - bootElapsedRealtime);
    }

    public boolean isSynced() {
        return synced;
    }

    public interface TimeSyncListener {
        void onServerTimeSynced();
    }
}
