/*
 * Sends the GET through a blocking OkHttp call on a ThreadUtil2 worker, once ConnectivityManager
 * offers a cellular network for the NetworkRequest that start registers. Three paths can end a
 * request: the network callback, the worker's send, and start's own error paths. They share the
 * answered flag, and whichever wins its compareAndSet first unregisters the network callback and
 * answers. Every later result is dropped, so the caller is answered at most once.
 */
package cellular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config6.AppContext;
import app.thread.ThreadUtil2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * Sends one GET of the url over the cellular network, even while Wi-Fi is connected: it asks
 * ConnectivityManager for a cellular network and sends the request through that network's sockets
 * and DNS. The callback is answered once, with a failure when no cellular network comes up within
 * the timeout.
 */
public class CellularRequest {
    private static final String TAG = "CellularRequest";
    /**
     * 10 * 1000 = 10000 ms. Passed to requestNetwork, so the system calls onUnavailable when no
     * cellular network is granted within that time.
     */
    private static final int NETWORK_TIMEOUT_MS = 10 * 1000;

    private final String url;
    private final QuickCall.QuickCallback<String> callback;
    /**
     * Flipped by the first compareAndSet in send or fail. This flag keeps the system callback
     * thread and the worker thread from both answering.
     */
    private final AtomicBoolean answered = new AtomicBoolean(false);
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public CellularRequest(String url, QuickCall.QuickCallback<String> callback) {
        this.url = url;
        this.callback = callback;
    }

    public void start() {
        connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            fail(new IOException("no connectivity service"));
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // execute() blocks, so the request moves off the ConnectivityManager callback
                // thread. onAvailable may fire again for another network; send's answered check
                // drops those later calls.
                ThreadUtil2.execute(() -> send(network));
            }

            @Override
            public void onUnavailable() {
                fail(new IOException("cellular network unavailable"));
            }
        };
        try {
            // Any exception or error from requesting the network is logged and wrapped as an
            // IOException failure, so the caller still gets its single answer.
            connectivityManager.requestNetwork(request, networkCallback, NETWORK_TIMEOUT_MS);
        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "request cellular network failed", e);
            fail(new IOException(e));
        }
    }

    private void send(Network network) {
        // Skips building a client and sending when another path has already answered.
        if (answered.get()) {
            return;
        }
        // The socket factory and DNS lookup both come from the cellular Network, so connecting and
        // resolving avoid the default network. A host that does not resolve there throws
        // UnknownHostException, an IOException, and ends in fail.
        OkHttpClient client = new OkHttpClient.Builder()
                .socketFactory(network.getSocketFactory())
                .dns(hostname -> Arrays.asList(network.getAllByName(hostname)))
                .build();
        // The body is read into a String inside try-with-resources, before the response is closed,
        // because it cannot be read afterwards.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            String bodyString = body != null ? body.string() : null;
            Log.info(TAG, "cellular request url=%s, code=%d", url, response.code());
            // Only the winner of this compareAndSet releases the network and answers; a response
            // reached after another answer is read but discarded.
            if (answered.compareAndSet(false, true)) {
                release();
                callback.onResponse(new QuickHttpResult<>(response, bodyString, response.message()));
            }
        } catch (IOException e) {
            Log.errorWithThrowable(TAG, "cellular request failed, url=" + url, e);
            fail(e);
        }
    }

    /**
     * Uses the same gate as send, so a timeout arriving after a success, or a failure after a
     * timeout, is ignored.
     */
    private void fail(IOException e) {
        if (answered.compareAndSet(false, true)) {
            release();
            callback.onFailure(e);
        }
    }

    private void release() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // Unregistering the callback also lets the system drop the cellular request.
                // Exceptions are swallowed because the answer is already decided by then.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
        }
    }
}
