/*
 * A singleton that picks one source of network events, keeps the last reported connected state,
 * and passes change events on to registered FrameListeners. Adding a listener triggers register,
 * which starts monitoring once and off the main thread. Events come back through the
 * InternalNetworkChangeListener. onConnectedChanged updates the toggle that isConnected reads, and
 * onNetworkChanged queues one task per listener on the Network thread pool. getCheckInterval sets
 * the period of NetworkCacheRefreshUtil's refresh task.
 */
package app.config;

import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import listener.FrameListener;
import app.frame.FrameManager;

import app.exp.ExpConfigManager;

import log.Logger;

import app.state.StateToggle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class NetworkMonitor implements InternalNetworkChangeListener.NetworkChangeCallback {

    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully built
     * instance.
     */
    private static volatile NetworkMonitor instance;
    //监听器列表
    private final List<FrameListener> listeners = new CopyOnWriteArrayList<>();
    private final InternalNetworkChangeListener networkListener;
    private NetworkCallbackHandler callbackHandler;
    private ConnectivityReceiver receiverHandler;
    // Holds the connected state last reported; its count is 0, so getCheckInterval keeps its default.
    private StateToggle stateListener = new StateToggle() {
        private volatile boolean connected;

        @Override
        public void setState(boolean state) {
            connected = state;
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public int getCount() {
            return 0;
        }
    };
    /**
     * compareAndSet in startMonitoring lets only one caller start monitoring, even when calls
     * arrive at the same time.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    //单例
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private NetworkMonitor() {
        networkListener = new InternalNetworkChangeListener(XmgActivityThread.getApplication(), this);
    }

    //通知监听器
    private void notifyListeners() {
        // Uses the same lock as addListener. The copy-on-write list is iterated as a snapshot, and
        // each listener is called in its own posted task rather than in this loop.
        synchronized (this) {
            if (null == listeners || listeners.isEmpty()) return;
            for (FrameListener listener : listeners) {
                ThreadPool.getInstance().postTask(ThreadBiz.Network, "OnNetworkChangeListener#onNetworkChanged", () -> notifyListener(listener));
            }
        }
    }


    //开始监测
    private void startMonitoring() {
        //只启动一次
        if (started.compareAndSet(false, true)) {
            //获取当前上下文
            Application application = XmgActivityThread.getApplication();
            // With the flag on, FrameManager delivers the events. Otherwise a
            // NetworkCallbackHandler is tried, and if tryRegister returns false a
            // ConnectivityReceiver is registered instead.
            if (ExpConfigManager.getExpProvider().isFlowControl("ab_enable_auto_detect_6040", true)) {
                //交给FrameManager监测网络状态
                FrameManager.getInstance().addListener(networkListener);
            } else {
                //否则使用NetworkCallback监测
                callbackHandler = new NetworkCallbackHandler();
                //注册是否成功
                boolean registerStatus = callbackHandler.tryRegister(application, networkListener);
                //如果没有注册成功，则使用广播是监测网络状态
                if (!registerStatus) {
                    //广播监测
                    receiverHandler = new ConnectivityReceiver();
                    receiverHandler.register(application, networkListener);
                }
            }
        }
    }

    @Override
    public void onConnectedChanged(boolean isConnected) {
        if (null != stateListener) {
            stateListener.setState(isConnected);
        }
    }

    //网络是否可用
    public boolean isConnected() {
        if (null == stateListener) {
            return false;
        }
        // Returns false until the first onConnectedChanged call, because the toggle's flag starts
        // false.
        return stateListener.isReady();
    }

    //网络缓存刷新的间隔时间
    public int getCheckInterval() {
        // This is the same flag as in startMonitoring: when FrameManager drives detection, the
        // refresh runs every 5000 ms.
        if (ExpConfigManager.getExpProvider().isFlowControl("ab_enable_auto_detect_6040", true)) {
            return 5 * 1000;
        }
        int interval = 20 * 1000;
        if (null == stateListener) {
            return interval;
        }
        int count = stateListener.getCount();
        // A positive count is used directly as the interval in milliseconds; zero or a negative
        // count keeps 20000.
        if (count > 0) {
            interval = count;
        }
        return interval;
    }

    //开始监测
    public void register() {
        //如果已经监测就直接返回
        if (started.get()) return;
        //监测是否在主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.getInstance().postTask(ThreadBiz.Network, "NetworkMonitor#register", new Runnable() {
                @Override
                public void run() {
                    startMonitoring();
                }
            });
        } else {
            // Off the main thread, startMonitoring runs inline on the caller's thread.
            startMonitoring();
        }
    }

    //增加监听器
    public void addListener(@NonNull FrameListener listener) {
        // Adding a listener also starts monitoring, so callers need no separate register call.
        register();
        synchronized (this) {
            // A duplicate is found by contains, that is by equals, and is logged and ignored.
            if (listeners.contains(listener)) {
                Logger.i("NetworkUtils.NetworkMonitor", "register listener again, return");
                return;
            }
            listeners.add(listener);
        }
    }

    //通知监听者
    private static void notifyListener(FrameListener listener) {
        if (null != listener) {
            listener.onNetworkChanged();
        }
    }

    @Override
    public void onNetworkChanged() {
        // Moves to the Network thread pool before the fan-out, so the thread that reports the
        // change never iterates the listeners.
        ThreadPool.getInstance().postTask(ThreadBiz.Network, "NetworkMonitor#onNetworkChanged", () -> notifyListeners());
    }
}
