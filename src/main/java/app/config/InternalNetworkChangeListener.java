/*
 * Tracks whether the device is connected and its network type, and reports changes through a
 * NetworkChangeCallback. start posts initNetworkState to the Network thread pool, which records
 * the first state and always reports it. Later, each notifyNetworkChanged call forwards the change
 * at once and schedules refreshNetworkState 500 ms later on the Network handler. Both paths pass
 * the connected flag to NetworkCacheRefreshUtil, which restarts its refresh countdown.
 */
package app.config;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

import app.network3.NetworkFacade;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class InternalNetworkChangeListener {
    private final Context context;
    private AtomicInteger lastType;
    private AtomicBoolean wasConnected;
    private Runnable notifyRunnable;
    private final NetworkChangeCallback callback;
    private boolean enabled = true;

    interface NetworkChangeCallback {
        void onNetworkChanged();

        void onConnectedChanged(boolean isConnected);
    }

    InternalNetworkChangeListener(@NonNull Context context,@NonNull NetworkChangeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The runnable is created once and reused, so removeCallback in notifyNetworkChanged finds the
     * copy posted earlier.
     */
    private Runnable getNotifyRunnable() {
        if (notifyRunnable == null) {
            notifyRunnable = this::refreshNetworkState;
        }
        return notifyRunnable;
    }

    private void refreshNetworkState() {
        // The previous state objects are captured before they are replaced, so the check below
        // compares old with new values. For example, connected with type 1 changing to connected
        // with type 2 reports true, since 2 is not -1.
        final AtomicBoolean lastConnect = wasConnected;
        final AtomicInteger lastNetType = lastType;
        //确定当前网络是不是连接的
        wasConnected = new AtomicBoolean(NetworkFacade.isConnected(context));
        //确定当前网络类型
        lastType = new AtomicInteger(NetworkFacade.getSignalStrength(context));
        //打日志信息
        Logger.i("NetworkUtils.InternalNetworkChangeListener", "onNetwork changed, type: " + lastType + " isConnected: "
                + wasConnected + " lastType:" + lastNetType + " wasConnected:" + lastConnect);
        //更新网络刷新
        NetworkCacheRefreshUtil.updateOnNetworkChanged(wasConnected.get());
        // If either previous value is null, the states count as different, so a refresh that runs
        // before initialisation always reports.
        if (!(isSameConnectivity(lastConnect, wasConnected) && isSameType(lastNetType, lastType))) {
            callback.onConnectedChanged(wasConnected.get() && lastType.get() != -1);
        }
    }

    private void initNetworkState() {
        wasConnected = new AtomicBoolean(NetworkFacade.isConnected(context));
        lastType = new AtomicInteger(NetworkFacade.getSignalStrength(context));
        NetworkCacheRefreshUtil.updateOnNetworkStart(wasConnected.get());
        callback.onConnectedChanged(wasConnected.get() && lastType.get() != -1);
        Logger.i("NetworkUtils.InternalNetworkChangeListener", "init network info,isConnected:" + wasConnected + ",networkType:" + lastType);
    }

    public void notifyNetworkChanged()  {
        NetworkFacade.onNetworkChange("network_changed");
        this.callback.onNetworkChanged();
        // The two calls above run on every notification, and only the delayed refresh is gated.
        // Removing and then reposting debounces it, so several notifications within 500 ms lead to
        // one refresh.
        if (!enabled) return;
        ThreadPool.getInstance().getBizHandler(ThreadBiz.Network).removeCallback(getNotifyRunnable());
        ThreadPool.getInstance().getBizHandler(ThreadBiz.Network).postDelayed("InternalNetworkChangeListener#notifyNetChanged",
                getNotifyRunnable(),
                500
        );
    }

    private boolean isSameConnectivity(AtomicBoolean ab,AtomicBoolean ab1) {
        return ab != null && ab1 != null && ab.get() == ab1.get();
    }

    private boolean isSameType(AtomicInteger ai, AtomicInteger ai1) {
        return ai != null && ai1 != null && ai.get() == ai1.get();
    }

    public void start() {
        ThreadPool.getInstance().postTask(ThreadBiz.Network, "InternalNetworkChangeListener#onStartUp", this::initNetworkState);
    }

}
