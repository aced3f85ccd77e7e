/*
 * Keeps a cached local IP address up to date by listening for connectivity broadcasts, and hands
 * it to callers. An instance registers a receiver for CONNECTIVITY_ACTION only when a
 * remote-config switch is on. Each broadcast passes the lookup to a ThreadUtil2 worker, which
 * writes the static cache. The static fetchIpAddress reads that cache and, while it still holds
 * the placeholder, resolves the address afresh on a worker. Call registerConnectivityListener
 * before expecting the cache to change, and pair it with unregisterConnectivityListener on the
 * same instance.
 */
package com.melvetor.bg.flutterplugin.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.thread.ThreadUtil2;

/**
 * 监听网络变化，刷新IP地址.
 */
public class FlutterNetWorkConnectivityMonitor {
    /**
     * Shared by every instance and by fetchIpAddress; it keeps this placeholder until a
     * connectivity broadcast has been handled and is written only by refreshIpAddress on a worker
     * thread.
     */
    private static String cachedIpAddress = "0.0.0.0";

    private final Context context;
    /**
     * Set while a refresh runs, so overlapping broadcasts skip the lookup instead of stacking up.
     */
    private final AtomicBoolean ipFetching = new AtomicBoolean(false);
    /**
     * Prevents double registration, and prevents unregistering a receiver that was never
     * registered, which Android rejects with an exception.
     */
    private boolean receiverRegistered = false;

    public FlutterNetWorkConnectivityMonitor(Context ctx) {
        this.context = ctx;
    }

    public static void fetchIpAddress(Context ctx, IpAddressCallback callback) {
        // Only the placeholder triggers a lookup. The resolved address goes to the callback but is
        // not stored, so repeated calls keep resolving until a broadcast fills the cache.
        if ("0.0.0.0".equalsIgnoreCase(cachedIpAddress)) {
            ThreadUtil2.execute(() -> resolveIpAddress(ctx, callback));
        } else {
            // On the cached path the callback runs synchronously on the caller's thread, unlike
            // the worker-thread path above.
            callback.onIpAddress(cachedIpAddress);
        }
    }

    private static void resolveIpAddress(Context ctx, IpAddressCallback callback) {
        callback.onIpAddress(NetStatusUtil.getLocalIpAddress(ctx));
    }

    public interface IpAddressCallback {
        void onIpAddress(String ip);
    }

    public void registerConnectivityListener() {
        // The remote-config switch is off by default; when it is off nothing is registered and the
        // cache is never refreshed.
        final boolean open = ModuleApi.get(RemoteConfigApi.class).isFlowControl("monitorConnectivityGetIpAddress", false);
        if (!open) {
            return;
        }
        if (receiverRegistered) {
            Log.info("FlutterNetWorkConnectivityMonitor", "has register, just return");
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            // Set only after registerReceiver returns, so a failed attempt leaves the flag false
            // and a later call tries again.
            receiverRegistered = true;
        } catch (Throwable t) {
            // The failure is logged and reported instead of thrown, so the caller never sees the
            // exception.
            Log.error("FlutterNetWorkConnectivityMonitor", "register exception: %s" + t);
            ModuleApi.get(ReportApi.class).reportCustom(85L, new HashMap<String, String>() {
                {
                    put("bizType", "register");
                }
            }, new HashMap<String, String>() {
                {
                    put("CONNECTIVITY_ACTION", t.toString());
                }
            }, null, null);
        }
        // Runs after both success and failure and logs the resulting flag.
        Log.info("FlutterNetWorkConnectivityMonitor", "register, isRegistered: %s", String.valueOf(receiverRegistered));
    }

    public void unregisterConnectivityListener() {
        if (!receiverRegistered) {
            return;
        }
        Log.info("FlutterNetWorkConnectivityMonitor", "unregister");
        context.unregisterReceiver(connectivityReceiver);
        receiverRegistered = false;
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Reads the flag first to log and return cheaply, then uses compareAndSet so only one
        // thread does the lookup. A thread that loses the race between the two steps skips the
        // lookup but still logs the current cache.
        private void refreshIpAddress() {
            if (ipFetching.get()) {
                Log.info("FlutterNetWorkConnectivityMonitor", "sIpAddress is processing");
                return;
            }
            if (ipFetching.compareAndSet(false, true)) {
                try {
                    cachedIpAddress = NetStatusUtil.getLocalIpAddress(context);
                } finally {
                    // Reset in finally so a lookup that throws cannot block all later refreshes.
                    ipFetching.set(false);
                }
            }
            Log.info("FlutterNetWorkConnectivityMonitor", "sIpAddress: %s", cachedIpAddress);
        }

        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            Log.info("FlutterNetWorkConnectivityMonitor", "receive action: %s", intent.getAction());
            // onReceive runs on the main thread, so the address lookup is moved to a worker.
            ThreadUtil2.execute(this::refreshIpAddress);
        }
    };
}
