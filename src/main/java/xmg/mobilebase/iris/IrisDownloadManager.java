/*
 * Keeps an in-memory map from id to IrisCaller, backed by the tasks stored in DownloadTaskManager,
 * and answers lookup, resume, priority and removal requests against both. Lookups check the map
 * first and fall back to the stored task. Removal and caller-info lookups run on IrisSharedHandler
 * while the calling thread waits up to 5 seconds on a latch. Static host-policy queries go to a
 * HostDelegate that is either set directly or created lazily from strategyClass. The constructor
 * schedules a cleanup that drops expired tasks without a live caller and, behind a flag, deletes
 * files in the default save folder that no task row names.
 */
package xmg.mobilebase.iris;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import caller.IrisCaller;
import app.exp.ExpConfigManager;
import app.galtavel.HostDelegate;
import app.galtavel.HostResolver;

import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerHolder;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisManager;
import xmg.mobilebase.irisinterface.IrisRequest;
import xmg.mobilebase.irisinterface.IrisResult;

/**
 * Implements IrisManager for IrisRequest/IrisResult; the caller map and strategy are static, so
 * every instance shares them.
 */
public class IrisDownloadManager implements  IrisManager<IrisRequest, IrisResult> {
    /**
     * Class that getStrategy instantiates through its no-argument constructor when no strategy has
     * been set.
     */
    private static Class<? extends HostDelegate> strategyClass;
    /**
     * Volatile so that the double-checked creation in getStrategy publishes a fully built delegate
     * to other threads.
     */
    private static volatile HostDelegate strategy;
    /**
     * Live callers keyed by id; entries are added only through putCaller and dropped through
     * removeCaller.
     */
    private static final ConcurrentHashMap<String, IrisCaller> callers = new ConcurrentHashMap<>();

    /**
     * Cutoff example: if now is 5000 ms and the expire window is 1000 ms, tasks before 4000 are
     * candidates.
     */
    private synchronized void cleanCacheDir() {
        IrisLogger.info("Iris.DownloadManager", "start cleanCacheDir");
        long start = System.currentTimeMillis();
        long expireTime = start - IrisSettings.getTaskExpireMillis();
        List<DownloadTask> cleanTasks = DownloadTaskManager.getInstance().getTasksBefore(expireTime);
        for (DownloadTask cleanTask : cleanTasks) {
            // Tasks whose id still has a registered caller are kept even when expired, so
            // downloads in use are not torn down.
            if (cleanTask == null || callers.containsKey(cleanTask.getId())) {
                continue;
            }
            IrisErrorReporter.reportTask("task_expired", cleanTask);
            this.removeCallerInfo(cleanTask.getId());
        }

        int deleteFiles = 0;
        // The orphan-file sweep is off unless this flag is on (default false).
        if (ExpConfigManager.getExpProvider().isFlowControl("ab_iris_clean_file_6030", false)) {
            File dir = new File(IrisUtils.getDefaultSavePath());
            File[] list = dir.listFiles();

            if(null != list && list.length > 0) {
                for(File file: list) {
                    String filePath = file.getAbsolutePath();
                    // The conditions short-circuit, so a file is deleted only when no task row has
                    // it as cache_filename and it is not a directory; a file counts only if delete
                    // succeeded.
                    if(DownloadTaskManager.getInstance().countByColumn("cache_filename", file.getName()) == 0 && !file.isDirectory() && file.delete())
                    {
                        IrisLogger.info("Iris.DownloadManager", "clean file:" + filePath);
                        deleteFiles ++;
                        IrisErrorReporter.reportError(13, "found a useless file:" + file.getAbsolutePath());
                    }
                }
            }
        }

        IrisLogger.info("Iris.DownloadManager", "clean cache end, cost:" + (System.currentTimeMillis() - start) + " remove count:" +
                                             cleanTasks.size() + " deleted files size:" + deleteFiles);
    }

    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            DownloadRuntime.getInstance().getDispatcher().flush();
        }
    };

    private final Runnable trimRunnable = new Runnable() {
        @Override
        public void run() {
            DownloadRuntime.getInstance().getDispatcher().trim();
        }
    };

    /**
     * Cleanup runs on the shared handler 5 seconds after construction, and only when its flag is
     * on (default true).
     */
    public IrisDownloadManager() {
        IrisLogger.setLogSink(new IrisLogSink());
        if (ExpConfigManager.getExpProvider().isFlowControl("ab_iris_clean_expired_task_5940", true)) {
            IrisSharedHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanCacheDir();
                }
            }, 5 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    public static synchronized void putCaller(@NonNull String id, @NonNull IrisCaller caller) {
        callers.put(id, caller);
    }

    @Override
    @Nullable
    public IrisCallerInfo getIrisCallerInfo(@NonNull String id) {
        // With the flag on (default), the map is read on the handler thread. With it off, it is
        // read here, and a miss still falls through to the handler for the stored-task lookup.
        try {
            if(TextUtils.isEmpty(id)) {
                IrisLogger.info("Iris.DownloadManager", "getIrisCallerInfo error: id is empty.");
                return null;
            }

            boolean useHandler = ExpConfigManager.getExpProvider().isFlowControl("ab_iris_get_caller_in_handler_5810", true);
            if(!useHandler) {
                IrisCallerHolder<IrisResult> irisCallerHolder = callers.get(id);
                if (irisCallerHolder != null) {
                    return irisCallerHolder.getCallerInfo();
                }
            }

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final List<IrisCallerInfo> result = new ArrayList<>();

            IrisSharedHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                     try {
                        if (useHandler) {
                            IrisCallerHolder<IrisResult> irisCallerHolder = callers.get(id);
                            if (irisCallerHolder != null) {
                                result.add(irisCallerHolder.getCallerInfo());
                                return;
                            }
                        }

                        IrisCallerInfo res = null;
                        DownloadTask task = DownloadTaskManager.getInstance().getTask(id);
                        if(task != null) {
                            // A stored task in status 1 or 2 is set to 4 on the loaded object,
                            // which the log calls pause.
                            if(task.getStatus() == 2 || task.getStatus() == 1) {
                                IrisLogger.info("Iris.DownloadManager","find id:" + id + " status is :" + task.getStatus() + " adjust to Pause.");
                                task.setStatus(4);
                            }

                            // With this flag off, res stays null even for a found task, so the
                            // method returns null.
                            if(ExpConfigManager.getExpProvider().isFlowControl("ab_iris_remove_if_file_not_exists_5810", true))
                            {
                                File file = task.getFile();
                                // Info is returned only for a file that exists with nonzero
                                // length. Otherwise the task, its caller and any orphan file are
                                // removed; this already runs on the handler thread, so
                                // removeCallerInfo is called directly.
                                if (file != null && file.exists() && file.length() > 0) {
                                    res = task.toCallerInfo();
                                } else {
                                    IrisLogger.info("Iris.DownloadManager", "File not exists or length is null");
                                    removeCallerInfo(task.getId());
                                }
                            }
                        }
                        // A null is added when nothing is found, so a finished lookup always
                        // leaves one element and an empty list means the runnable threw or has not
                        // yet run.
                        result.add(res);
                    } catch (Exception e) {
                        IrisLogger.info("Iris.DownloadManager", "id:" + id + " getIrisCallerInfo error. e:" + e.getMessage());
                    } finally {
                        // Counting down in finally releases the waiting thread even if the lookup
                        // throws.
                        countDownLatch.countDown();
                    }
                }
            });

            // On timeout the method still reads result. If the runnable has not added anything
            // yet, it returns null.
            if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                IrisLogger.warn("Iris.DownloadManager", "getIrisCallerInfo timeout");
            }

            if(!result.isEmpty()) {
                return result.get(0);
            }
        } catch (Exception e) {
            IrisLogger.info("Iris.DownloadManager", "id:" + id + " getIrisCallerInfo error. e:" + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean resume(@NonNull String id, @Nullable IrisCallback<IrisResult> callback) {
        boolean isResumed = false;
        try {
            // getCaller may build a fresh caller from the stored task. The result is true when a
            // caller was found and resume did not throw.
            IrisCallerHolder<IrisResult> caller = getCaller(id);
            if (caller != null) {
                caller.resume(callback);
                isResumed = true;
            }
        } catch (Exception e) {
            IrisLogger.info("Iris.DownloadManager", "resume id:" + id + " error. e:" + e.getMessage());
        }

        return isResumed;
    }

    @Override
    @NonNull
    public IrisCallerHolder<IrisResult> createCaller(@NonNull IrisRequest irisRequest) {
        // The new caller is not put into the shared map here.
        return new IrisCaller(irisRequest);
    }

    @Override
    public boolean updatePriority(@NonNull String id, int newIrisPriority) {
        // Same as updateIrisPriority with cover set to false.
        return updateIrisPriority(id, newIrisPriority, false);
    }

    @Nullable
    public static IrisConfig getConfig() {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.getConfig();
        }
        IrisLogger.info("Iris.DownloadManager", "getDNS: Strategy is null.");
        return null;
    }

    @Nullable
    public static Context getContext() {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.getContext();
        }

        return null;
    }

    @Nullable
    public static HostResolver getStrategyConfig() {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.getResolver();
        }
        IrisLogger.info("Iris.DownloadManager", "getDNS: Strategy is null.");
        return null;
    }

    /**
     * Returns the registered caller if there is one. Otherwise it wraps the stored task in a new
     * IrisCaller that is not registered. It returns null for an empty id, for an unknown id, or
     * when loading throws.
     */
    @Nullable
    public IrisCallerHolder<IrisResult> getCaller(@NonNull String id) {
        if (TextUtils.isEmpty(id)) {
            IrisLogger.info("Iris.DownloadManager", "id is:" + id + " return null.");
            return null;
        }

        IrisCallerHolder<IrisResult> caller = callers.get(id);
        if (caller == null) {
            try {
                DownloadTask downloadTask = DownloadTaskManager.getInstance().getTask(id);
                if(downloadTask != null)
                    caller = new IrisCaller(downloadTask);
                else
                    IrisLogger.info("Iris.DownloadManager","id:"+id+" info is null");
            } catch (Throwable e) {
                IrisLogger.info("Iris.DownloadManager", "getCaller failed. e:" + e.getMessage());
            }
        } else {
            IrisLogger.info("Iris.DownloadManager","task:["+id+"] found in memory.");
        }

        return caller;
    }

    @Nullable
    private static HostDelegate getStrategy() {
        // Double-checked creation locked on IrisCaller.class. If newInstance throws, strategy
        // stays null and the next call tries again.
        if (strategy == null) {
            if (strategyClass != null) {
                synchronized (IrisCaller.class) {
                    if (strategy == null) {
                        try {
                            strategy = strategyClass.newInstance();
                        } catch (Exception e) {
                            IrisLogger.info("Iris.DownloadManager", "reflect strategy error:" + e.getMessage());
                        }
                    }
                }
            } else {
                IrisLogger.warn("Iris.DownloadManager", "strategyClass is null!");
            }
        }

        return strategy;
    }

    public static boolean isAllowedDownloadAfterPauseAll(@Nullable String host) {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.isAllowedDownloadAfterPauseAll(host);
        }
        IrisLogger.info("Iris.DownloadManager", "isAllowedDownloadAfterPauseAll: Strategy is null.");
        return false;
    }

    public static boolean isAllowedUseTopPriority(@Nullable String host) {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.isAllowedUseTopPriority(host);
        }
        IrisLogger.info("Iris.DownloadManager", "isAllowedUseTopPriority: Strategy is null.");
        return false;
    }

    /**
     * Returns false when another registered caller, with a different caller id, holds an inner
     * task equal to this caller's. Callers with the same caller id are skipped, so the caller
     * never counts against itself. Null input and exceptions also yield false.
     */
    public static synchronized boolean isInnerTaskSingle(@Nullable IrisCaller caller) {
        if(caller == null) {
            IrisLogger.info("Iris.DownloadManager", " isInnerTaskSingle: caller is null.");
            return false;
        }

        try
        {
            for (Map.Entry<String, IrisCaller> entry : callers.entrySet()) {
                IrisCaller value = entry.getValue();
                if(value == null)
                    continue;

                if (!TextUtils.equals(value.getCallerId(), caller.getCallerId())) {
                    am_okdownload.DownloadTask irisTask = value.getInnerTask();
                    if (irisTask != null && irisTask.equals(caller.getInnerTask())) {
                        return false;
                    }
                }
            }
            return true;
        }
        catch(Exception e) {
            IrisLogger.info("Iris.DownloadManager","check inner Task single error. e:" + e.getMessage());
            IrisErrorReporter.reportError(3, "check inner Task single error. e:"+e.getMessage());
        }

        return false;
    }

    /**
     * Orphan means exactly one task row uses this cache filename and no registered caller's task
     * info names it. For example, two tasks sharing one cache file give a count of 2, so the file
     * is kept.
     */
    private boolean isCacheFileOrphan(@NonNull DownloadTask downloadTask) {
        boolean isTaskSame = DownloadTaskManager.getInstance().countByColumn("cache_filename", downloadTask.getCacheFilename()) == 1;
        boolean isNoCaller = true;
        for (Map.Entry<String, IrisCaller> callerEntry : callers.entrySet()) {
            IrisCaller cuCaller = callerEntry.getValue();
            if (cuCaller != null && TextUtils.equals(cuCaller.getTaskInfo().getCacheFilename(), downloadTask.getCacheFilename())) {
                isNoCaller = false;
                break;
            }
        }
        return isTaskSame && isNoCaller;
    }

    public static boolean isHostSupportCDN(@NonNull String host) {
        HostDelegate strategy = getStrategy();
        if (strategy != null) {
            return strategy.isHostSupportCDN(host);
        }
        IrisLogger.info("Iris.DownloadManager", "isHostSupportCDN: Strategy is null.");
        return false;
    }

    /**
     * Detaches and possibly cancels the live caller, drops it from the map, then deletes the
     * stored task and its file when that file is orphaned.
     */
    private void removeCallerInfo(@NonNull String id) {
        try{
            if (TextUtils.isEmpty(id)) {
               IrisLogger.info("Iris.DownloadManager", "remove error: id is empty.");
                return;
            }

            if (callers.containsKey(id)) {
                IrisCaller irisCaller = callers.get(id);
                if(irisCaller != null) {
                    // The caller's listener is removed from the inner task's listener before any
                    // cancel. The cast assumes that listener is a DownloadTaskListener.
                    am_okdownload.DownloadTask irisTask = irisCaller.getInnerTask();

                    if(irisTask != null) {
                        ((app.iris.listener.DownloadTaskListener) irisTask.getListener()).removeListener(irisCaller.getListener());

                        // 只有task内任务唯一，才能进行cancel操作，否则可能影响其它task唯一任务，从而造成其它业务下载异常。
                        if(isInnerTaskSingle(irisCaller)) {
                            irisTask.cancel(am_okdownload.DownloadTask.CANCEL_BY_USER);
                        } else {
                            IrisLogger.info("Iris.DownloadManager","The task of this caller id:" + id + " not single.");
                        }
                    }
                }

                // The caller leaves the map before isCacheFileOrphan runs, so this caller no
                // longer counts as one still using the cache file.
                removeCaller(id);
            }
            else{
                IrisLogger.info("Iris.DownloadManager","The caller id:"+id+ " on cache is null.");
            }

            DownloadTask downloadTask = DownloadTaskManager.getInstance().getTask(id);
            if(downloadTask != null) {
                // Orphan status is computed before removeTask, because after removal the row count
                // for the filename would already have dropped.
                boolean needDelete = isCacheFileOrphan(downloadTask);
                // The file is deleted only when the task row was actually removed and the file was
                // orphaned.
                if(DownloadTaskManager.getInstance().removeTask(id)  && needDelete) {
                    File downloadFile = downloadTask.getFile();
                    if (downloadFile != null && downloadFile.exists() && downloadFile.delete()) {
                        IrisLogger.info("Iris.DownloadManager", "id:" + id + " delete file.");
                    } else {
                        IrisLogger.info("Iris.DownloadManager","id"+id+" file not exist or file delete failed.");
                    }
                }
                IrisLogger.info("Iris.DownloadManager", "Remove IrisCallerInfo. id:"+id);
            }
            else{
                IrisLogger.info("Iris.DownloadManager", "Don't find IrisCallerInfo. id:"+id);
            }
        } catch (Exception e) {
            IrisLogger.info("Iris.DownloadManager","RemoveCallerInfo error. e:" + e.getMessage());
        }
    }

    @Override
    public void remove(@NonNull String id){
        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            IrisSharedHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    removeCallerInfo(id);
                    countDownLatch.countDown();
                }
            });

            if (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                IrisLogger.warn("Iris.DownloadManager", "remove cost too much time, check this." + id);
            }
        }catch (Exception e){
            IrisLogger.info("Iris.DownloadManager", "remove task:" + id + " error:" + e.getMessage());
        }
    }

    /**
     * Gated by a flag that defaults to off. Only priorities 0, 2, 4 and 8 are accepted, and only
     * registered callers are updated, so a task that exists only in storage yields false.
     */
    public boolean updateIrisPriority(@NonNull String id, int newIrisPriority, boolean cover) {
        if(!ExpConfigManager.getExpProvider().isFlowControl("ab_iris_update_priority_enabled", false)) {
            IrisLogger.info("Iris.DownloadManager", "update iris Priority not hit ab. return");
            return false;
        }

        if (TextUtils.isEmpty(id)) {
            IrisLogger.info("Iris.DownloadManager", "updateIrisPriority: id is empty, return.");
            return false;
        }

        if (newIrisPriority != 0 && newIrisPriority != 2 && newIrisPriority != 4 && newIrisPriority != 8) {
            IrisLogger.info("Iris.DownloadManager", "updateIrisPriority: newIrisPriority is illegal. newIrisPriority:" + newIrisPriority + ", return");
            return false;
        }

        boolean result = false;
        IrisCaller caller = callers.get(id);
        if (caller != null) {
            result = caller.updatePriority(newIrisPriority, cover);
            IrisLogger.info("Iris.DownloadManager", "updateIrisPriority: the caller with id:" + id + " update new IrisPriority:" + newIrisPriority + " result:" + result);
        }

        return result;
    }

    /**
     * Static and synchronized like putCaller and isInnerTaskSingle, so a removal cannot interleave
     * with those methods.
     */
    public static synchronized void removeCaller(@NonNull String id) {
        callers.remove(id);
    }

    /**
     * Replaces any delegate that getStrategy created. Passing null makes the next getStrategy call
     * rebuild one from strategyClass.
     */
    public static void setStrategy(@Nullable HostDelegate strategy) {
        IrisDownloadManager.strategy = strategy;
    }
}
