/*
 * Implements ThreadPoolApi by routing each request to one backing mechanism: the shared io and
 * compute executors built by ExecutorFactory, a non-block executor fed by NonBlockTaskScheduler, a
 * scheduled executor, a single-thread serial executor, per-sub-biz smart executors built on first
 * use, or Android HandlerThreads and Handlers. Shared biz HandlerThreads are counted by string
 * tags: obtain methods start or reuse the thread and add a tag, and release methods remove a tag
 * and quit the thread once no tag remains. Thread and tag maps are plain HashMaps guarded by
 * synchronizing on the matching thread map. Executor and handler caches use ConcurrentHashMap
 * putIfAbsent, so callers that race end up sharing one instance.
 */
package xmg.mobilebase.threadpool;

import app.threadpool.CoreThreadPool;
import app.threadpool.ExecutorFactory;
import app.threadpool2.NonBlockExecutor;
import app.threadpool2.ScheduledExecutor;
import app.threadpool2.SingleThreadExecutor;

import log.Logger;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPoolImpl implements ThreadPoolApi {

    @NonNull
    private final ConcurrentHashMap<ThreadBiz, TaskSubmitter> bizHandlers =
            new ConcurrentHashMap<>();
    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, TaskSubmitter> subBizHandlers =
            new ConcurrentHashMap<>();

    @NonNull
    private final ConcurrentHashMap<ThreadBiz, ScheduledBizExecutor> bizTaskQueues =
            new ConcurrentHashMap<>();
    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, ScheduledBizExecutor> subBizTaskQueues =
            new ConcurrentHashMap<>();

    @NonNull
    private final ConcurrentHashMap<ThreadBiz, ScheduledBizExecutor> bizScheduledQueues =
            new ConcurrentHashMap<>();
    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, ScheduledBizExecutor> subBizScheduledQueues =
            new ConcurrentHashMap<>();
    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, ThreadExecutor> subBizSmartExecutors =
            new ConcurrentHashMap<>();
    /**
     * Shared HandlerThread per ThreadBiz, filled by createHandlerThread; reads and writes happen
     * only while holding this map's own monitor, which also guards bizHandlerThreadTags.
     */
    @NonNull
    private final Map<ThreadBiz, HandlerThread> bizHandlerThreads =
            new HashMap<>();
    /**
     * Shared HandlerThread per SubThreadBiz, used by createSubThread, getHandlerThreadFlagged and
     * setSubThreadName; guarded by its own monitor together with subBizHandlerThreadTags.
     */
    @NonNull
    private final Map<SubThreadBiz, HandlerThread> subBizHandlerThreads =
            new HashMap<>();
    /**
     * Tags of the current users of each biz HandlerThread; when the set becomes empty, the thread
     * is destroyed.
     */
    @NonNull
    private final Map<ThreadBiz, Set<String>> bizHandlerThreadTags = new HashMap<>();
    @NonNull
    private final Map<SubThreadBiz, Set<String>> subBizHandlerThreadTags = new HashMap<>();

    /**
     * Main-looper handler that executeTask posts its messages through.
     */
    private Handler mainHandler = new XmgHandlerImpl.ThreadTypeHandler(Looper.getMainLooper());
    @NonNull
    private final NonBlockTaskScheduler scheduler;

    @NonNull
    private ExecutorFactory executorFactory;

    @NonNull
    private ThreadTrackerBase ioExecutor;
    @NonNull
    private ThreadTrackerBase computeExecutor;
    @NonNull
    private NonBlockExecutor nonBlockExecutor;
    @NonNull
    private ThreadPoolExecutorBase scheduledExecutor;
    @NonNull
    private ThreadPoolExecutorBase serialExecutor;

    /**
     * Package-private, so instances come only from this package. The scheduler is built first
     * because the NonBlockExecutor below takes it; the io and compute executors both come from one
     * ExecutorFactory sharing a single CoreThreadPool.
     */
    ThreadPoolImpl() {
        scheduler = new NonBlockTaskScheduler(this);

        executorFactory = new ExecutorFactory(new CoreThreadPool());

        ioExecutor = executorFactory.createIoExecutor();
        computeExecutor = executorFactory.createComputeExecutor();

        nonBlockExecutor = new NonBlockExecutor(scheduler);
        // 6 is passed straight to ScheduledExecutor; scheduleTask, submitCallable and
        // scheduleDelayed all share this one instance.
        scheduledExecutor = new ScheduledExecutor(6);
        serialExecutor = new SingleThreadExecutor();
    }

    /**
     * 移除biz的HandlerThread上的tag, 无tag剩余时销毁该线程
     *
     * @param biz
     * @param tag
     */
    @Override
    @Deprecated
    public void quitHandler(@NonNull ThreadBiz biz, @NonNull String tag) {
        // Tag-counted release: the thread is quit only when this tag was the last one. Example:
        // tags {a, b}; quitHandler(a) leaves {b} and the thread runs on, then quitHandler(b)
        // empties the set and destroys it.
        Logger.i("TP.Impl", "destroyBizHandlerThread " + biz.name() + " with tag:" + tag);

        // destroyBizHandlerThread locks the same monitor again; Java monitors are reentrant, so
        // this nested call does not deadlock.
        synchronized (bizHandlerThreads) {
            Set<String> tags = bizHandlerThreadTags.get(biz);

            if (tags != null) {
                tags.remove(tag);
            }

            // A biz with no tag set at all also reaches destroy; if no thread is stored either,
            // that call only logs and removes nothing.
            if (tags == null || tags.size() == 0) {
                // 与destroyBizHandlerThread的区别就在于: 如果有其他的消费者在使用这条thread, 则不会被quit掉
                destroyBizHandlerThread(biz);
            }
        }
    }

    public void destroyBizHandlerThread(@NonNull ThreadBiz biz) {
        destroyBizThread(biz, true);
    }

    /**
     * 移除biz的HandlerThread及其tag, needQuit为true时退出该线程
     *
     * @param biz
     * @param needQuit
     */
    @Deprecated
    public void destroyBizThread(@NonNull ThreadBiz biz, boolean needQuit) {
        Logger.i("TP.Impl", "destroyBizHandlerThread " + biz.name());
        // With needQuit false the thread is only dropped from the maps and keeps running
        // untracked, so the next createHandlerThread for this biz starts a new thread.
        synchronized (bizHandlerThreads) {
            HandlerThread thread = bizHandlerThreads.remove(biz);
            if (thread != null && needQuit) {
                thread.quit();
            }
            // Tags go together with the thread, so a later createHandlerThread starts again from
            // an empty tag set.
            bizHandlerThreadTags.remove(biz);
        }
    }

    /**
     * 依次尝试io线程池、compute线程池, 都不接收时交给non block executor
     *
     * @param group           业务定义
     * @param strategy        执行策略
     * @param runnable        执行任务
     * @param avoidIoExecutor 为true时直接交给non block executor
     */
    void runNonBlockTask(@NonNull SubThreadBiz group, @NonNull String strategy, @NonNull Runnable runnable, boolean avoidIoExecutor) {
        // The BizRunnable keeps the sub-biz, but every executor below is given only its parent
        // ThreadBiz.
        BizRunnable task = new BizRunnable(runnable, group);
        // Fallback order is io, then compute, then non-block. acceptTask returns false when an
        // executor declines, and the task moves to the next one. With avoidIoExecutor true,
        // neither acceptTask is called and the task goes straight to nonBlockExecutor.
        if (!avoidIoExecutor && ioExecutor.acceptTask(group.getParent(), strategy, task)) {
            Logger.i("TP.Impl", "runNonBlockTask " + strategy + " by io executor");
        } else if (!avoidIoExecutor && computeExecutor.acceptTask(group.getParent(), strategy, task)) {
            Logger.i("TP.Impl", "runNonBlockTask " + strategy + " by compute executor");
        } else {
            Logger.i("TP.Impl", "runNonBlockTask " + strategy + " by non block executor");
            nonBlockExecutor.submit(group.getParent(), strategy, task);
        }
    }

    @Override
    @NonNull
    @Deprecated
    public HandlerWrapper getBizHandler(@NonNull ThreadBiz bizId) {
        // Handlers on the shared worker looper are cached per biz. putIfAbsent followed by get
        // means that when two callers race, both receive whichever XmgHandlerImpl was stored
        // first, and the other instance is dropped.
        ConcurrentHashMap<ThreadBiz, HandlerWrapper> holder =
                ThreadHandlerManager.workerHandlerCache;
        HandlerWrapper handler = holder.get(bizId);
        if (handler == null) {
            holder.putIfAbsent(
                    bizId,
                    new XmgHandlerImpl(bizId, ThreadHandlerManager.WorkerLooperHolder.looper));
            handler = holder.get(bizId);
        }
        return handler;
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getMainBizHandler(@NonNull ThreadBiz biz) {
        // Same caching pattern as getBizHandler, but using the workerHandlers map and the main
        // looper.
        ConcurrentHashMap<ThreadBiz, HandlerWrapper> holder =
                ThreadHandlerManager.workerHandlers;
        HandlerWrapper handler = holder.get(biz);
        if (handler == null) {
            holder.putIfAbsent(biz, new XmgHandlerImpl(biz, Looper.getMainLooper()));
            handler = holder.get(biz);
        }
        return handler;
    }

    @Override
    public void executeTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // The runnable is wrapped in a Message stamped with the current uptime and queued on the
        // main looper through mainHandler, so it runs on the main thread.
        Message message = XmgHandlerImpl.buildHandlerMessage(mainHandler, biz, strategy, runnable, SystemClock.uptimeMillis());
        mainHandler.sendMessage(message);
    }

    @NonNull
    @Override
    public Thread newSubThread(@NonNull SubThreadBiz subBizId, @NonNull Runnable runnable) {
        // The whitelist is checked before any thread is created; an unlisted sub-biz throws and
        // nothing starts.
        if (!ThreadBizWhitelist.isAllowedName(subBizId.name())) {
            throw new IllegalArgumentException("createSubBizThread is restricted, please connect jdoe");
        }
        Logger.i("TP.Impl", "createSubBizThread: " + subBizId.name());
        // Every call creates and starts a new thread, named with the sub-biz name plus a
        // per-sub-biz local id; nothing caches or tracks it.
        Thread thread = new BizThread(
                subBizId.getParent(),
                runnable,
                subBizId.getName() + ThreadUtils.nextSubBizLocalId(subBizId));
        thread.start();
        return thread;
    }

    @Override
    @NonNull
    public HandlerThread getHandlerThread(@NonNull SubThreadBiz subBizId) {

        // Only sub-biz values accepted by isGoodsUiBiz pass; the rest throw.
        if (!ThreadBizWhitelist.isGoodsUiBiz(subBizId)) {
            throw new IllegalArgumentException("createSubBizHandlerThread is restricted, please connect jdoe");
        }
        Logger.i("TP.Impl", "createSubBizHandlerThread: " + subBizId.name());
        // Creates a fresh HandlerThread on every call and keeps it out of subBizHandlerThreads, so
        // setSubThreadName never quits it; the caller owns its lifetime.
        HandlerThread handlerThread =
                new BizHandlerThread(
                        subBizId.getParent(),
                        subBizId.getName() + "#HT" + ThreadUtils.nextSubBizId(subBizId));
        handlerThread.start();
        return handlerThread;
    }

    /**
     * 移除子业务HandlerThread上的tag, 无tag剩余时退出该线程
     *
     * @param subBizId
     * @param tag
     */
    @Override
    @NonNull
    public void setSubThreadName(@NonNull SubThreadBiz subBizId, @NonNull String tag) {
        // Despite the name, this is the tag-counted release that pairs with createSubThread: it
        // removes the tag and quits the shared sub-biz thread when none remain. A thread obtained
        // through getHandlerThreadFlagged registers no tag, so a call here with no tag set quits
        // it at once.
        synchronized (subBizHandlerThreads) {
            Set<String> tags = subBizHandlerThreadTags.get(subBizId);

            if (tags != null) {
                tags.remove(tag);
            }
            if (tags == null || tags.size() == 0) {
                HandlerThread thread = subBizHandlerThreads.remove(subBizId);
                if (thread != null) {
                    thread.quit();
                }
                subBizHandlerThreadTags.remove(subBizId);
            }
        }
    }

    @Override
    public void runTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // runTask goes to the compute executor, while postTask uses the io executor.
        computeExecutor.submit(biz, strategy, runnable);
    }

    @NonNull
    @Override
    @Deprecated
    public Handler createLooperHandler(
            @NonNull ThreadBiz biz,
            @NonNull Looper looper,
            @NonNull String name) {
        return new XmgHandlerImpl.BizThreadHandler(biz, looper, name);
    }

    @Override
    public void executeSubTask(@NonNull SubThreadBiz bizId, @NonNull String strategy, @NonNull Runnable runnable, boolean isUrgent) {
        // isUrgent is not read; the task goes to the cached smart executor for this sub-biz.
        getSubExecutor(bizId).execute(strategy, runnable);
    }

    @NonNull
    @Override
    public TaskSubmitter getStatistics() {
        // getStatistics and getStatisticsLegacy both return the io executor itself as the
        // TaskSubmitter.
        return ioExecutor;
    }

    @NonNull
    @Override
    @Deprecated
    public TaskSubmitter getStatisticsLegacy() {
        return ioExecutor;
    }


    @Override
    @NonNull
    public ThreadExecutor getSubExecutor(@NonNull SubThreadBiz subBizId) {
        // Lazy, cached per sub-biz. The first call picks a pool argument from the switch, and
        // later calls reuse the stored executor.
        ThreadExecutor executor = subBizSmartExecutors.get(subBizId);
        if (executor == null) {
            switch (subBizId) {
                case ImageLocalDns:
                case PlayerRelease:
                case Test:
                    // The int handed over as poolType varies by sub-biz, for example 8 here and
                    // Integer.MAX_VALUE for NetBase. The ByPool helper always passes
                    // shouldReusePrivateThread false.
                    executor = getSmartExecutorByPool(subBizId, 8);
                    break;

                case GaleriePartTask:
                    executor = getSmartExecutorByPool(subBizId, 6);
                    break;

                case PlayerSdk:
                case IPCInvokerC:
                case IPCInvokerS:
                    executor = getSmartExecutorByPool(subBizId, 3);
                    break;
                case NetBase:
                    executor = getSmartExecutorByPool(subBizId, Integer.MAX_VALUE);
                    break;
                case ImageSource:
                    // The WithFlag cases pass shouldReusePrivateThread true only for ImageSource,
                    // VitaFsOperation and ImageDiskCache; the other WithFlag cases pass false, the
                    // same as ByPool.
                    executor = getSmartExecutorWithFlag(subBizId, 12, true);
                    break;
                case FloatWindow:
                case EffectDownload:
                case IPCInvokerBindService:
                case EffectNativeMonitor:
                case AudioPlay:
                case LivePushEncoderGLRender:
                case LivePushHeartbeat:
                case LivePushHWEncoder:
                case LivePushSoftEncoder:
                case AutoCleaner:
                case AlmightySingleEvent:
                    executor = getSmartExecutorWithFlag(subBizId, 1, false);
                    break;
                case IrisCall:
                case IrisChain:
                case IrisDispatcher:
                case IrisMultiPointOutputStream:
                case GalerieUpload:
                    executor = getSmartExecutorByPool(subBizId, 10);
                    break;
                case VitaFsOperation:
                    executor = getSmartExecutorWithFlag(subBizId, 1, true);
                    break;
                case VitaFetcher:
                case MangoFetcher:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case MooreCommon:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case VitaManager:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case Segment:
                case Gesture:
                case PhotoTag:
                case Au:
                case FaceSwap:
                case SegmentHead:
                case SegmentBody:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case PapmWorker:
                    executor = getSmartExecutorByPool(subBizId, 16);
                    break;
                case CsPush:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case ImageDiskCache:
                    executor = getSmartExecutorWithFlag(subBizId, 2, true);
                    break;
                case Base:
                case Face:
                case MecoDexOptimizer:
                case MecoCompUpdate:
                case Review:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case InitMeco:
                case ChatMSQueue:
                case ChatOperateDB:
                case ChatSyncTask:
                case RequestImei:
                case MarketPush:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case PlayerPreloader:
                case StartUpSingle:
                case JsApiWorker:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case SystemAudioCapture:
                case GLTextureView:
                case RecoderGLRender:
                case MediaAudioEncoder:
                case MediaCodecAudioEncoder:
                case BaseMediaEncoder:
                    executor = getSmartExecutorWithFlag(subBizId, 5, false);
                    break;
                case SKIN:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case LiveAPM:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                case PxqCommon:
                    executor = getSmartExecutorByPool(subBizId, 1);
                    break;
                default:
                    // An unlisted sub-biz throws while ThreadPoolConfig.enabled is false;
                    // otherwise it gets the same pool argument 1 as most listed cases.
                    if (!ThreadPoolConfig.enabled) {
                        throw new IllegalArgumentException(subBizId.name() + " is not registered for getSmartExecutor.");
                    }
                    executor = getSmartExecutorByPool(subBizId, 1);
            }
            // Two callers racing may each build an executor, but putIfAbsent keeps only the first
            // one stored, and the following get returns that one to both.
            subBizSmartExecutors.putIfAbsent(subBizId, executor);
            executor = subBizSmartExecutors.get(subBizId);
        }
        return executor;
    }

    private ThreadExecutor getSmartExecutorByPool(@NonNull SubThreadBiz subBizId, int poolType) {
        return executorFactory.createSmartExecutor(subBizId, poolType, false);
    }

    private ThreadExecutor getSmartExecutorWithFlag(@NonNull SubThreadBiz subBizId, int poolType, boolean shouldReusePrivateThread) {
        return executorFactory.createSmartExecutor(subBizId, poolType, shouldReusePrivateThread);
    }

    @Override
    public void postTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // postTask goes to the io executor, and postLowPriorityTask goes to the single serial
        // executor.
        ioExecutor.submit(biz, strategy, runnable);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getBizHandlerOrCreate(@NonNull ThreadBiz bizId, boolean needReboot) {
        // Not cached: every call returns a new XmgHandlerImpl on the shared worker looper,
        // carrying the needReboot flag.
        return new XmgHandlerImpl(
                bizId,
                ThreadHandlerManager.WorkerLooperHolder.looper,
                needReboot);
    }

    /**
     * 创建ScheduledFuture
     *
     * @return ScheduledFuture
     */
    @NonNull
    @Override
    @Deprecated
    public ScheduledFuture<?> scheduleTask(
            @NonNull ThreadBiz group,
            @NonNull String strategy,
            @NonNull Runnable runnable,
            long delay,
            @NonNull TimeUnit unit) {
        // Delegates to the shared scheduled executor with the caller's delay and unit.
        return scheduledExecutor.schedule(group, strategy, runnable, delay, unit);
    }

    /**
     * 创建Future
     *
     * @param group    业务名
     * @param strategy 执行策略
     * @param callable 业务callable
     * @param delay    延迟时间
     * @param unit     时间单位
     * @param <V>      泛型
     * @return Future
     */
    @NonNull
    @Override
    public <V> Future<V> submitCallable(
            @NonNull ThreadBiz group,
            @NonNull String strategy,
            @NonNull Callable<V> callable,
            long delay,
            @NonNull TimeUnit unit) {
        // The callable's result is available through the returned Future after the delay elapses.
        return scheduledExecutor.scheduleCallable(group, strategy, callable, delay, unit);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerThread getSubHandlerThread(@NonNull SubThreadBiz subBizId) {
        // Passes needReboot true, so a newly created thread is started before it is returned.
        return getHandlerThreadFlagged(subBizId, true);
    }

    @Override
    public void postLowPriorityTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        serialExecutor.submit(biz, strategy, runnable);
    }

    @NonNull
    @Override
    public ScheduledFuture<?> scheduleDelayed(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable, long timeInMilli) {
        // scheduleDelayed is scheduleTask with the unit fixed to milliseconds.
        return scheduledExecutor.schedule(biz, strategy, runnable, timeInMilli, TimeUnit.MILLISECONDS);
    }

    @NonNull
    @Override
    public HandlerThread createSubThread(@NonNull SubThreadBiz subBizId, @NonNull String tag) {
        // Same whitelist as getHandlerThreadFlagged; both share subBizHandlerThreads and the same
        // "-HT" name, so either method can return the other's thread.
        if (!ThreadBizWhitelist.isLegoOrImageBiz(subBizId)) {
            throw new IllegalArgumentException("Please register "
                    + subBizId.name()
                    + " in threadpool.json's allowed_subhandlerthread field first.");
        }

        // Lookup, creation and tag registration happen under one lock, so concurrent callers for
        // the same sub-biz get one thread, and every tag is recorded before any release can run.
        synchronized (subBizHandlerThreads) {
            HandlerThread thread = subBizHandlerThreads.get(subBizId);
            if (thread == null) {
                thread = new BizHandlerThread(subBizId.getParent(), subBizId.getName() + "-HT");
                subBizHandlerThreads.put(subBizId, thread);
                // The thread is started only when it is first created, so a thread that already
                // exists is returned as is.
                thread.start();
            }
            Set<String> tags = subBizHandlerThreadTags.get(subBizId);
            if (tags == null) {
                tags = new HashSet<>();
                subBizHandlerThreadTags.put(subBizId, tags);
            }
            // The tags form a set, so adding a duplicate tag changes nothing, and one
            // setSubThreadName call with that tag removes it.
            tags.add(tag);
            return thread;
        }
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper createHandlerWithCallback(
            @NonNull ThreadBiz biz,
            @NonNull Looper looper,
            @NonNull HandlerWrapper.MessageHandler callback) {
        // These factories cache nothing; each call returns a new handler.
        return new XmgHandlerImpl(biz, looper, callback);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper createWithCallback(@NonNull ThreadBiz biz, @NonNull HandlerWrapper.MessageHandler callback) {
        return new XmgHandlerImpl(biz, Looper.getMainLooper(), callback);
    }

    @Override
    @Deprecated
    @NonNull
    public HandlerThread createHandlerThread(@NonNull ThreadBiz bizId, @NonNull String tag) {
        Logger.i("TP.Impl", "obtainBizHandlerThread " + bizId.name() + " with tag:" + tag);

        // Creation goes ahead only when isBlockedName returns true for the biz name; otherwise the
        // call throws before taking the lock.
        if (!ThreadBizWhitelist.isBlockedName(bizId.name())) {
            throw new IllegalArgumentException("Please register "
                    + bizId.name()
                    + " in threadpool.json's allowed_handlerthread field first.");
        }

        // sync this method, so that thread creation action could be atomic.
        synchronized (bizHandlerThreads) {
            HandlerThread thread = bizHandlerThreads.get(bizId);
            if (thread == null) {
                // The thread is named just "HT" and keeps the ThreadBiz itself rather than a
                // parent.
                thread = new BizHandlerThread(bizId, "HT");
                bizHandlerThreads.put(bizId, thread);
                thread.start();
            }

            Set<String> tagSet = bizHandlerThreadTags.get(bizId);
            if (tagSet == null) {
                tagSet = new HashSet<>();
                bizHandlerThreadTags.put(bizId, tagSet);
            }
            // Each distinct tag counts as one user; quitHandler removes them one at a time.
            tagSet.add(tag);
            return thread;
        }
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerThread getHandlerThreadFlagged(@NonNull SubThreadBiz bizId, boolean needReboot) {
        if (!ThreadBizWhitelist.isLegoOrImageBiz(bizId)) {
            throw new IllegalArgumentException("Please register "
                    + bizId.name()
                    + " in threadpool.json's allowed_subhandlerthread field first.");
        }

        Logger.i("TP.Impl", "obtainSubBizHandlerThread " + bizId.name());

        HandlerThread thread;
        // Shares its lock and map with createSubThread and setSubThreadName, but registers no tag.
        synchronized (subBizHandlerThreads) {
            thread = subBizHandlerThreads.get(bizId);
            if (thread == null) {
                thread = new BizHandlerThread(bizId.getParent(), bizId.getName() + "-HT");
                subBizHandlerThreads.put(bizId, thread);
                // With needReboot false, a newly created thread is stored but not started, and
                // later calls return that unstarted thread; it is started only if the caller
                // starts it.
                if (needReboot) {
                    thread.start();
                }
            }

            return thread;
        }
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getLooperHandler(
            @NonNull ThreadBiz biz,
            @NonNull Looper looper,
            boolean startNeeded) {
        // startNeeded is handed unchanged to the XmgHandlerImpl constructor.
        return new XmgHandlerImpl(biz, looper, startNeeded);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getBizThread(@NonNull ThreadBiz bizId) {
        // Despite the name, no thread is involved: a new handler is returned on the main looper,
        // and nothing caches it, unlike getMainBizHandler.
        return new XmgHandlerImpl(bizId, Looper.getMainLooper());
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getLooperBizHandler(
            @NonNull ThreadBiz bizId,
            @NonNull Looper looper) {
        return new XmgHandlerImpl(bizId, looper);
    }

}
