/*
 * Broadcast-based fallback for detecting network changes: once registered, each
 * connectivity-change broadcast is forwarded to the listener's notifyNetworkChanged, which
 * debounces it.
 */
package app.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import log.Logger;

class ConnectivityReceiver {
    private InternalNetworkChangeListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("NetworkUtils.ConnectivityReceiver", "receive network broadcast, action:" + action);
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if (listener != null) {
                    listener.notifyNetworkChanged();
                }
            }
        }
    };

    void register(@NonNull Context context, InternalNetworkChangeListener netListener) {
        // Repeated calls return here once registration has succeeded; after a failed registration
        // the flag stays false, so the next call sets the listener and starts it again.
        if (registered) return;

        this.listener = netListener;
        // Start is requested before registering, so the baseline state is still taken when
        // registerReceiver throws.
        this.listener.start();
        try {
            context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            registered = true;
        } catch (Throwable throwable) {
            Logger.logThrowable("NetworkUtils.ConnectivityReceiver", throwable);
        }
    }
}
