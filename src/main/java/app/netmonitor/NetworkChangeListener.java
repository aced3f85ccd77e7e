package app.netmonitor;

import android.net.NetworkInfo;

/**
 * 网络连接变化监听器
 */
public interface NetworkChangeListener {

    /**
     * 网络连接变化回调
     * @param isConnected  是否有网络
     * @param netInfo  网络连接信息
     */
    void onNetworkChanged(boolean isConnected, NetworkInfo netInfo);
}
