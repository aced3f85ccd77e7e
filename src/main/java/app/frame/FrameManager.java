package app.frame;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.InternalNetworkChangeListener;

import log.Logger;

/**
 * Detects network changes by itself and drives the listeners added here: each is started when
 * added, and told each time the default network becomes available or is lost.
 * The listeners debounce and compare the state themselves.
 */
public class FrameManager {

    private static final String TAG = "NetworkUtils.FrameManager";

    private static volatile FrameManager instance;

    private final List<InternalNetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    private ConnectivityManager.NetworkCallback callback;

    public static FrameManager getInstance() {
        if (instance == null) {
            synchronized (FrameManager.class) {
                if (instance == null) {
                    instance = new FrameManager();
                }
            }
        }
        return instance;
    }

    private FrameManager() {
    }

    /**
     * Starts the listener and adds it; the default-network callback is registered with the first
     * listener. Adding the same listener again does nothing.
     */
    public void addListener(@NonNull InternalNetworkChangeListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        listener.start();
        registerIfNeeded();
    }

    private synchronized void registerIfNeeded() {
        if (callback != null) {
            return;
        }
        Application application = XmgActivityThread.getApplication();
        ConnectivityManager connectivityManager = application == null ? null
                : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.w(TAG, "no ConnectivityManager, network changes are not detected");
            return;
        }
        ConnectivityManager.NetworkCallback networkCallback =
                new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Logger.i(TAG, "onAvailable");
                notifyListeners();
            }

            @Override
            public void onLost(@NonNull Network network) {
                Logger.i(TAG, "onLost");
                notifyListeners();
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            callback = networkCallback;
        } catch (RuntimeException e) {
            Logger.w(TAG, "registerDefaultNetworkCallback failed: " + e);
        }
    }

    private void notifyListeners() {
        for (InternalNetworkChangeListener listener : listeners) {
            listener.notifyNetworkChanged();
        }
    }
}
