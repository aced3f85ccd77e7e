/*
 * Registers a ConnectivityManager callback that forwards network events to
 * InternalNetworkChangeListener. tryRegister retries until one registration succeeds and after
 * that only reports success. A false result tells NetworkMonitor to fall back to the broadcast
 * receiver. Available, lost and unavailable events forward whenever a listener was given, and
 * capability changes forward only under a flag. Forwarded events go through notifyNetworkChanged,
 * so bursts collapse into one state check.
 */
package app.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import log.Logger;

import app.exp.ExpConfigManager;

class NetworkCallbackHandler {
    private boolean registered = false;
    private ConnectivityManager.NetworkCallback callback;

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean registerCallback(@NonNull Context context, InternalNetworkChangeListener listener) {
        try {
            //获取ConnectivityManager
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No system service means registration fails and the caller falls back.
            if (null == connectivityManager) return false;
            //网络状态回调
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Logger.i("NetworkUtils.NetworkCallbackHandler", "onAvailable");
                    //当网络可用时通知监听器
                    if (null != listener) {
                        listener.notifyNetworkChanged();
                    }
                }
                //网络状态改变
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    Logger.logFormat("NetworkUtils.NetworkCallbackHandler", "onCapabilitiesChanged, networkCapabilities:%s", networkCapabilities.toString());
                    // Capability changes forward only when the flag is on and the network is both
                    // validated and cellular; a validated Wi-Fi update, for example, is only
                    // logged.
                    if (ExpConfigManager.getExpProvider().isFlowControl("ab_on_capabilities_changed_6000", false)) {
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && null != listener) {
                            Logger.i("NetworkUtils.NetworkCallbackHandler", "onCapabilitiesChanged");
                            listener.notifyNetworkChanged();
                        }
                    }
                }
                //网络断开
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Logger.i("NetworkUtils.NetworkCallbackHandler", "onLost");
                    if (null != listener) {
                        listener.notifyNetworkChanged();
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Logger.i("NetworkUtils.NetworkCallbackHandler", "onUnavailable");
                    if (null != listener) {
                        listener.notifyNetworkChanged();
                    }
                }
            };

            //注册网络回调
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
            //确定网络状态
            if (listener != null) listener.start();
            // start is called only after the callback is in place, so a failed registration leaves
            // starting to the fallback receiver.
            return true;
        } catch (Exception e) {
            // Any exception ends in false, which lets NetworkMonitor switch to the broadcast
            // fallback.
            Logger.logThrowable("NetworkUtils.NetworkCallbackHandler", e);
        }
        return false;
    }

    //网络状态检测函数
    boolean tryRegister(@NonNull Context context, InternalNetworkChangeListener listener) {
        if (!registered) {
            // After a failure the next call builds a fresh callback and tries again; after success
            // it returns true without registering twice.
            registered = registerCallback(context, listener);
        }
        return registered;
    }
}
