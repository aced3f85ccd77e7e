/*
 * Caches a snapshot of the device's network state and serves it through the NetStatusProvider
 * getters. Main-thread reads return the last snapshot as it is, while reads on other threads
 * rebuild it from ConnectivityManager first when needsRefresh is set. Each rebuild posts a
 * main-looper message five seconds later that marks the cache stale and refreshes it in the
 * background, so the snapshot renews in a repeating cycle. Other refresh scenes are throttled to
 * one refresh 500 ms after the last request.
 */
package net.dorraro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.melvetor.bg.mbasic.network.netstatus.NetStatusBean;
import com.melvetor.bg.mbasic.network.netstatus.RefreshCacheScene;

import app.config6.AppContext;
import log.Logger;
import app.thread.ThreadUtil2;

/**
 * 缓存网络状态。
 */
public class CachedNetStatus implements NetStatusProvider {

    private static final String TAG = "CachedNetStatus";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile CachedNetStatus sInstance;

    private final ConnectivityManager connectivityManager;
    /**
     * Replaced as a whole on each refresh rather than edited in place, and volatile so main-thread
     * readers see the latest bean without taking the lock.
     */
    private volatile NetStatusBean cachedStatus;

    /**
     * 数据是否被需要刷新
     */
    private volatile boolean needsRefresh = true;

    private boolean isMainProcess = false;

    /**
     * 缓存5s
     */
    private static final long EXPIRED_MS = 5 * 1000L;

    /**
     * Last value passed to setSignalStrength, fed into the weak-network check; it starts at 5.
     */
    private int signalStrength = 5;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the five-second expiry posted by getCachedStatus, and message 2 is the
            // throttled refresh posted by handleRefresh. Both run on the main thread, and
            // refreshAsync moves the fetch off it.
            switch (msg.what) {
                case 1:
                    handleRefresh(RefreshCacheScene.Timer);
                    break;
                case 2:
                    refreshAsync();
                    break;
            }
        }
    };

    private CachedNetStatus() {

        this.connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Main-thread getters read this fresh bean, with whatever defaults it holds, until a
        // background fetch replaces it.
        this.cachedStatus = new NetStatusBean();
    }

    private void refreshAsync() {
        // Marking the cache stale before posting the background task makes that task's
        // getCachedStatus call rebuild the snapshot instead of returning the old one.
        needsRefresh = true;
        ThreadUtil2.runInBackground(this::logCachedStatus);
    }

    public static CachedNetStatus getInstance() {
        if (sInstance == null) {
            synchronized (CachedNetStatus.class) {
                if (sInstance == null) {
                    sInstance = new CachedNetStatus();
                }
            }
        }

        return sInstance;
    }

    @NonNull
    private NetStatusBean getCachedStatus() {
        if (needsRefresh) {
            // Double-checked under a lock, so concurrent background readers cause a single fetch;
            // later ones see needsRefresh false and return the new bean.
            synchronized (CachedNetStatus.class) {
                if (needsRefresh) {
                    cachedStatus = fetchNetStatus();
                    // The flag is cleared only after cachedStatus holds the new bean, so a reader
                    // that passes the unlocked check never gets the old one.
                    needsRefresh = false;
                    // Removing any pending expiry keeps one timer in flight: a fetch at 0 ms posts
                    // an expiry for 5000 ms, and a fetch at 2000 ms moves it to 7000 ms.
                    handler.removeMessages(1);
                    //直接delay发消息，保证任何情况下，都会走到这里来
                    Message message = Message.obtain();
                    message.what = 1;
                    handler.sendMessageDelayed(message, EXPIRED_MS);
                }
            }
        }
        return cachedStatus;
    }

    private void logCachedStatus() {
        long start = System.currentTimeMillis();
        NetStatusBean bean = getCachedStatus();
        Logger.info(TAG, "isMainProcess = %s, refresh cache cost time = %s", isMainProcess, (System.currentTimeMillis() - start));
        Logger.info(TAG, "isMainProgress = %s, netStatus = %s", isMainProcess, bean.toString());
    }

    @WorkerThread
    private NetStatusBean fetchNetStatus() {
        NetworkInfo activeNetwork = null;
        activeNetwork = connectivityManager.getActiveNetworkInfo();

        NetStatusBean bean = new NetStatusBean();

        bean.setConnected(NetworkUtils.isNetworkConnected(activeNetwork));
        bean.setNetworkType(NetworkUtils.getNetworkType(activeNetwork));
        bean.setNetType(NetworkUtils.getNetType(activeNetwork));
        bean.setStatisticsNetType(NetworkUtils.getStatisticsNetType(activeNetwork));
        bean.setNetTypeString(NetworkUtils.getNetTypeString(activeNetwork));

        bean.setIs2G(NetworkUtils.isNetwork2G(activeNetwork));
        bean.setIs3G(NetworkUtils.isNetwork3G(activeNetwork));
        bean.setIs4G(NetworkUtils.isNetwork4G(activeNetwork));
        bean.setIs5G(NetworkUtils.isNetwork5G(activeNetwork));

        // The Wap and Wifi flags come from the net type id stored just above, so setNetType must
        // run first.
        bean.setWap(NetworkUtils.isWapType(bean.getNetType()));
        bean.setMobile(NetworkUtils.isMobile(activeNetwork));
        bean.setWifi(NetworkUtils.isWifiType(bean.getNetType()));

        // Uses the connected, 2G and Wi-Fi flags set above plus the current signalStrength, so it
        // depends on those earlier setters.
        bean.setWeakNetwork(NetworkUtils.isWeakNetwork
                (bean.isConnected(),
                        bean.is2G(),
                        bean.isWifi(), signalStrength));
        return bean;
    }

    @Override
    public boolean isNetwork2G() {
        // Main-thread reads never fetch, since fetchNetStatus is marked for worker threads, and
        // they return the last snapshot even when it is stale; every getter below follows this
        // pattern.
        if (isMainThread()) {
            return cachedStatus.is2G();
        }
        return getCachedStatus().is2G();
    }

    @Override
    public String getNetTypeString() {
        if (isMainThread()) {
            return cachedStatus.getNetTypeString();
        }
        return getCachedStatus().getNetTypeString();
    }

    @Override
    public boolean isNetwork5G() {
        if (isMainThread()) {
            return cachedStatus.is5G();
        }
        return getCachedStatus().is5G();
    }

    @Override
    public boolean isWapNetwork() {
        if (isMainThread()) {
            return cachedStatus.isWap();
        }
        return getCachedStatus().isWap();
    }

    @Override
    public int getNetworkType() {
        if (isMainThread()) {
            return cachedStatus.getNetworkType();
        }
        return getCachedStatus().getNetworkType();
    }

    @Override
    public boolean isNetwork3G() {
        if (isMainThread()) {
            return cachedStatus.is3G();
        }
        return getCachedStatus().is3G();
    }

    @Override
    public boolean isWeakNetwork() {
        if (isMainThread()) {
            return cachedStatus.isWeakNetwork();
        }
        return getCachedStatus().isWeakNetwork();
    }

    @Override
    public boolean isWifiNetwork() {
        if (isMainThread()) {
            return cachedStatus.isWifi();
        }
        return getCachedStatus().isWifi();
    }

    @Override
    public int getStatisticsNetType() {
        if (isMainThread()) {
            return cachedStatus.getStatisticsNetType();
        }
        return getCachedStatus().getStatisticsNetType();
    }

    @Override
    public boolean isConnected() {
        if (isMainThread()) {
            return cachedStatus.isConnected();
        }
        return getCachedStatus().isConnected();
    }

    @Override
    public int getNetType() {
        if (isMainThread()) {
            return cachedStatus.getNetType();
        }
        return getCachedStatus().getNetType();
    }

    @Override
    public boolean isNetwork4G() {
        if (isMainThread()) {
            return cachedStatus.is4G();
        }
        return getCachedStatus().is4G();
    }

    @MainThread
    public void handleRefresh(RefreshCacheScene scene) {

        Logger.info(TAG, "isMainProcess = %s,refresh cache scene = %s",
                isMainProcess, scene.name());

        // 每5s刷新一次缓存的network文档
        if (scene == RefreshCacheScene.Timer) {
            refreshAsync();
        } else {
            // Any earlier pending message 2 is dropped, so bursts collapse: requests at 0, 200 and
            // 400 ms give one refresh at 900 ms.
            handler.removeMessages(2);
            Message message = Message.obtain();
            message.what = 2;
            // 500 ms 节流
            handler.sendMessageDelayed(message, 500);
        }
    }

    public void setSignalStrength(int strength) {
        // Only a real change triggers a throttled refresh, so repeated identical readings cause no
        // extra work.
        if (signalStrength != strength) {
            signalStrength = strength;
            handleRefresh(RefreshCacheScene.SIGNAL_STRENGTHS_CHANGED);
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void setMainProcess(boolean mainProcess) {
        isMainProcess = mainProcess;
    }
}
