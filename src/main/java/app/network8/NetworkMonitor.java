/*
 * A lazily created singleton that watches connectivity and cellular signal strength and passes
 * changes on. The constructor registers one ConnectivityManager callback and one telephony signal
 * listener. The callback notifies registered listeners when a network becomes available or is lost
 * and asks the cached network status to refresh. The signal listener stores the signal level in
 * that same cache. Listeners sit in a copy-on-write list, so callbacks can iterate it while other
 * threads add or remove entries.
 */
package app.network8;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.melvetor.bg.mbasic.network.netstatus.RefreshCacheScene;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config6.AppContext;
import log.Logger;
import app.netmonitor.NetworkChangeListener;
import app.netmonitor.NetworkChangeRegistry;
import net.dorraro.CachedNetStatus;

/*
 * Listen for system network change and signal strength change
 */
public class NetworkMonitor implements NetworkChangeRegistry {

    /**
     * Holds the single instance, typed as the registry interface callers use.
     */
    private static NetworkChangeRegistry instance = null;
    private PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // SignalStrength.getLevel needs API 23, so older devices and devices without
            // READ_PHONE_STATE leave the cached strength untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                    AppContext.getContext(), Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                CachedNetStatus.getInstance().setSignalStrength(signalStrength.getLevel());
            }
        }
    };

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager
            .NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Logger.infoFormat("ConnectivityServiceImpl", "onAvailable , %s", network.toString());
            // Listeners hear true with whatever network is active at that moment, before the cache
            // refresh; onLost does the reverse order.
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChanged(true, connectivityManager.getActiveNetworkInfo());
            }
            CachedNetStatus.getInstance().handleRefresh(RefreshCacheScene.NET_STATUS_CHANGED);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Logger.infoFormat("ConnectivityServiceImpl", "onCapabilitiesChanged , %s", network.toString());
            // A validated network is one the system confirmed reaches the internet; the branches
            // differ only in logging, and the refresh runs in every case.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Logger.i("ConnectivityServiceImpl", "use wifi");
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    Logger.i("ConnectivityServiceImpl", "use cellular");
                } else {
                    Logger.i("ConnectivityServiceImpl", "use other");
                }
            } else {
                Logger.i("ConnectivityServiceImpl", "connect internet but no work");
            }
            CachedNetStatus.getInstance().handleRefresh(RefreshCacheScene.NET_STATUS_CHANGED);
        }

        @Override
        public void onLosing(Network network, int i) {
            // Only logs; listeners are not told until onLost.
            super.onLosing(network, i);
            Logger.i("ConnectivityServiceImpl", "onLosing");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.i("ConnectivityServiceImpl", "onLost");
            CachedNetStatus.getInstance().handleRefresh(RefreshCacheScene.NET_STATUS_CHANGED);
            // After a loss the active network info may describe another network or be null, and
            // listeners must handle both.
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChanged(false, connectivityManager.getActiveNetworkInfo());
            }
        }

        @Override
        public void onUnavailable() {
            Logger.i("ConnectivityServiceImpl", "onUnavailable");
        }
    };
    /**
     * Field initializers run before the constructor body, so this and the listener list exist
     * before registerCallbacks and before any callback can fire.
     */
    private ConnectivityManager connectivityManager = (ConnectivityManager) AppContext
            .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final CopyOnWriteArrayList<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    private NetworkMonitor() {
        registerCallbacks();
        listenPhoneState();
    }

    public static NetworkChangeRegistry getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private void registerCallbacks() {
        Logger.i("ConnectivityServiceImpl", "registerConnectivityReceiver");
        // From Android O the callback tracks only the system default network; earlier versions use
        // a request built from the builder's defaults, so it fires for each matching network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            NetworkRequest networkRequest = networkRequestBuilder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    private void listenPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public boolean addListener(NetworkChangeListener listener) {
        // Null is rejected with false; duplicates are not filtered, so a listener added twice is
        // notified twice.
        if (listener == null) return false;
        return listeners.add(listener);
    }

    @Override
    public boolean removeListener(NetworkChangeListener listener) {
        // Null counts as removed and returns true; remove drops only the first matching entry.
        if (listener == null) return true;
        return listeners.remove(listener);
    }
}
