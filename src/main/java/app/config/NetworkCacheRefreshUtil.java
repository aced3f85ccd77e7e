/*
 * Keeps one self-rescheduling refresh task on the Network handler. Network start and change events
 * store the connected flag and restart the countdown. Each run of the task schedules it again with
 * NetworkMonitor's check interval, so it keeps repeating. In the foreground each run also signals
 * an interval network change and re-reads connectivity. The foreground state seen by the last run
 * is exposed to the package.
 */
package app.config;

import android.app.Application;
import android.app.XmgActivityThread;

import log.Logger;

import app.network3.NetworkFacade;

import xmg.mobilebase.putils.AppUtils;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class NetworkCacheRefreshUtil {
    private static Runnable refreshTask;
    private static boolean isConnected = true;
    /**
     * Read when the class loads and read again on each scheduled run.
     */
    private static boolean inForeground = AppUtils.isForeground(XmgActivityThread.getApplication());

    //网络刷新内部类对象
    private static Runnable getRefreshTask() {
        // Caching a single instance lets each reschedule remove the pending copy before posting it
        // again.
        if (refreshTask == null) {
            refreshTask = new ThreadTask() {
                @Override
                public void run() {
                    inForeground = AppUtils.isForeground(XmgActivityThread.getApplication());
                    // In the background the task skips the refresh and only schedules itself again,
                    // so the periodic refresh resumes once the app is back in the foreground.
                    if ( !inForeground){
                        Logger.i("NetworkUtils.NetworkCacheRefreshUtil","don't refreshNetworkCache when app background");
                        refreshNetworkCache();
                    }else {
                        Application application = XmgActivityThread.getApplication();
                        //网络状态改变，确定网络是不是可用
                        NetworkFacade.onNetworkChange("at_intervals");
                        // The update methods also write this field, so whichever ran last decides
                        // its value.
                        isConnected = NetworkFacade.isConnected(application);
                        //重新进行刷新
                        refreshNetworkCache();
                    }
                }
            
                @Override
                public boolean isUrgent() {
                    return ThreadGuard.accept(this);
                }
            
                @Override
                public String getTaskName() {
                    return TaskUtils.findTaskName(this);
                }
            }
            ;
        }
        //返回Runnable对象
        return refreshTask;

    }

    //当网络改变
    public static void updateOnNetworkChanged(boolean isConnected) {
        Logger.i("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkChanged " + isConnected);
        //确认当前网络可用
        NetworkCacheRefreshUtil.isConnected = isConnected;
        // 重新确认当前网络状态
        scheduleRefresh();
    }

    //首次执行
    public static  void updateOnNetworkStart(boolean isConnected) {
        // Has the same effect as updateOnNetworkChanged; only the log text differs.
        Logger.i("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkStart " + isConnected);
        //重新确认当前网络状态
        NetworkCacheRefreshUtil.isConnected = isConnected;
        //重新确认当前状态
        scheduleRefresh();
    }

    //当网络状态改变或者首次执行时安排刷新
    private static void scheduleRefresh() {
        //当前网络线程
        final HandlerWrapper handler = ThreadPool.getInstance().getBizHandler(ThreadBiz.Network);
        //把当前runable对象移除QUEUE
        handler.removeCallback(getRefreshTask());
        //网络刷新根据时间进行
        handler.postDelayed("NetworkCacheRefreshUtil#pendingRefreshNetworkCache", getRefreshTask(), NetworkMonitor.getInstance().getCheckInterval());
    }

    /**
     * Returns the value stored by the last run, or the one read at class load if the task has not
     * run yet. It is not queried again here.
     */
    static boolean isInForeground() {
        return inForeground;
    }

    /**
     * scheduleRefresh removes any pending run of the cached task and posts it again after
     * getCheckInterval(), so at most one run is pending and each call restarts the countdown. With
     * a 20000 ms interval, a call made 15 s after the previous post moves the next run to 20 s
     * after this call.
     */
    static void refreshNetworkCache() {
        scheduleRefresh();
    }
}
