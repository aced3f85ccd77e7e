/*
 * Implements the thread pool API by routing each kind of request to a few shared executors, to
 * per-sub-business pools, or to Android HandlerThreads and Handlers. Plain tasks go to two
 * 12-thread Reserved pools, a one-thread scheduler or the main looper, and delayed tasks go to an
 * eight-thread scheduler. getSubExecutor builds and caches one pool per SubThreadBiz, with sizes
 * taken from a fixed table. HandlerThreads for a business or sub-business are cached in maps and
 * counted by string tags under each map's lock: create calls add a tag, and the thread is quit
 * once its last tag is removed.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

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

class ThreadManagerImpl implements ThreadPoolApi {

    @NonNull
    private final BizExecutor reservedExecutor;

    @NonNull
    private final BizExecutor mainExecutor;

    @NonNull
    private final ScheduledThreadExecutor singleExecutor;

    @NonNull
    private final ScheduledThreadExecutor defaultScheduler;

    @NonNull
    private final Map<ThreadBiz, TaskSubmitter> bizExecutors;

    @NonNull
    private final Map<SubThreadBiz, TaskSubmitter> subBizExecutors;

    /**
     * One executor per SubThreadBiz, filled by getSubExecutor; being a ConcurrentHashMap, it can
     * be read without a lock.
     */
    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, ThreadExecutor> subExecutorCache;

    @NonNull
    private final ConcurrentHashMap<ThreadBiz, ScheduledBizExecutor> bizScheduled;

    @NonNull
    private final ConcurrentHashMap<SubThreadBiz, ScheduledBizExecutor> subScheduled;

    /**
     * Its own monitor guards both this plain HashMap and bizThreadTags.
     */
    @NonNull
    private final Map<ThreadBiz, HandlerThread> bizThreads;

    /**
     * Its own monitor guards this map together with subThreadTags; it may hold threads that
     * getHandlerThreadFlagged created without starting.
     */
    @NonNull
    private final Map<SubThreadBiz, HandlerThread> subThreads;

    @NonNull
    private final Map<ThreadBiz, Set<String>> bizThreadTags;

    @NonNull
    private final Map<SubThreadBiz, Set<String>> subThreadTags;

    @NonNull
    private final Map<ThreadBiz, ScheduledBizExecutor> bizScheduledExecutors;

    @NonNull
    private final Map<SubThreadBiz, ScheduledBizExecutor> subScheduledExecutors;

    @NonNull
    private final HandlerWrapper mainHandler;

    ThreadManagerImpl() {
        ThreadBiz reservedBiz = ThreadBiz.Reserved;
        this.reservedExecutor = new BizExecutor(reservedBiz);
        // A separate pool with the same Reserved settings, so tasks from runTask do not queue
        // behind tasks from postTask.
        this.mainExecutor = new BizExecutor(reservedBiz);
        // One thread, so tasks from postLowPriorityTask run one at a time in submission order.
        this.singleExecutor = new ScheduledThreadExecutor(reservedBiz, 1, "Single");
        // Eight threads, named after the Reserved business and "default", serve every
        // scheduleTask, scheduleDelayed and submitCallable call.
        this.defaultScheduler = new ScheduledThreadExecutor(reservedBiz);
        this.bizExecutors = new HashMap<>();
        this.subBizExecutors = new HashMap<>();
        this.subExecutorCache = new ConcurrentHashMap<>();
        this.bizScheduled = new ConcurrentHashMap<>();
        this.subScheduled = new ConcurrentHashMap<>();
        this.bizThreads = new HashMap<>();
        this.subThreads = new HashMap<>();
        this.bizThreadTags = new HashMap<>();
        this.subThreadTags = new HashMap<>();
        this.bizScheduledExecutors = new HashMap<>();
        this.subScheduledExecutors = new HashMap<>();
        this.mainHandler = new HandlerWrapper(reservedBiz, Looper.getMainLooper());
    }

    @Override
    public void postTask(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task) {
        // biz is passed on, but BizExecutor.submit ignores it, so every business shares the
        // Reserved pool.
        this.reservedExecutor.submit(biz, taskName, task);
    }

    @Override
    public void runTask(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task) {
        this.mainExecutor.submit(biz, taskName, task);
    }

    @Override
    public void postLowPriorityTask(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task) {
        this.singleExecutor.submit(biz, taskName, task);
    }

    @Override
    public void executeTask(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task) {
        // Runs the task on the main thread through the main-looper handler; biz is not passed on.
        this.mainHandler.post(taskName, task);
    }

    @Override
    public void executeSubTask(@NonNull SubThreadBiz biz, @NonNull String taskName, @NonNull Runnable task, boolean urgent) {
        // urgent does not change the route; the task runs on the sub-business's cached pool, which
        // getSubExecutor creates on first use.
        getSubExecutor(biz).execute(taskName, task);
    }

    @NonNull
    @Override
    public ThreadExecutor getSubExecutor(@NonNull SubThreadBiz biz) {
        BizExecutor bizExecutor;
        ThreadExecutor threadExecutor = this.subExecutorCache.get(biz);
        if (threadExecutor == null) {
            // Pool size (core and maximum) registered for each sub-business
            switch (biz) {
                case RequestImei:
                case InitMeco:
                case ChatSyncTask:
                case ChatMSQueue:
                case Au:
                case LiveAPM:
                case MarketPush:
                case PxqCommon:
                case StartUpSingle:
                case JsApiWorker:
                case EffectDownload:
                case IPCInvokerBindService:
                case EffectNativeMonitor:
                case FloatWindow:
                case MooreCommon:
                case Base:
                case Face:
                case Segment:
                case Gesture:
                case PhotoTag:
                case FaceSwap:
                case SegmentHead:
                case CsPush:
                case SegmentBody:
                case VitaManager:
                case VitaFetcher:
                case MangoFetcher:
                case MecoDexOptimizer:
                case AudioPlay:
                case LivePushEncoderGLRender:
                case LivePushHeartbeat:
                case LivePushHWEncoder:
                case LivePushSoftEncoder:
                case AutoCleaner:
                case ChatOperateDB:
                case SKIN:
                case PlayerPreloader:
                case MecoCompUpdate:
                case VitaFsOperation:
                case AlmightySingleEvent:
                    // Example: InitMeco gets a pool of core 1 and maximum 1 under its parent
                    // ThreadBiz, so its tasks run one at a time.
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 1, 1);
                    break;
                case ImageDiskCache:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 2, 2);
                    break;
                case PlayerSdk:
                case IPCInvokerC:
                case IPCInvokerS:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 3, 3);
                    break;
                case BaseMediaEncoder:
                case RecoderGLRender:
                case MediaCodecAudioEncoder:
                case MediaAudioEncoder:
                case GLTextureView:
                case SystemAudioCapture:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 5, 5);
                    break;
                case GaleriePartTask:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 6, 6);
                    break;
                case Test:
                case ImageLocalDns:
                case PlayerRelease:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 8, 8);
                    break;
                case IrisCall:
                case IrisChain:
                case IrisDispatcher:
                case IrisMultiPointOutputStream:
                case GalerieUpload:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 10, 10);
                    break;
                case ImageSource:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 12, 12);
                    break;
                case PapmWorker:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 16, 16);
                    break;
                case NetBase:
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 0, Integer.MAX_VALUE);
                    break;
                default:
                    // Unregistered sub-businesses fall back to a single thread only when allowed
                    if (!ThreadPoolConfig.enabled) {
                        // Nothing is cached on this path, so every later call for the same biz
                        // throws again.
                        throw new IllegalArgumentException(biz.name() + " is not registered for obtainSubExecutor.");
                    }
                    bizExecutor = new BizExecutor(biz.getParent(), biz, 1, 1);
                    break;
            }
            // If two threads miss at once, each builds an executor, but putIfAbsent keeps only the
            // first and the re-read returns it to both; the loser costs nothing because
            // BizExecutor starts no threads until its first task.
            this.subExecutorCache.putIfAbsent(biz, bizExecutor);
            threadExecutor = this.subExecutorCache.get(biz);
        }
        return threadExecutor;
    }

    @NonNull
    @Override
    public ScheduledFuture<?> scheduleTask(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task, long time, @NonNull TimeUnit unit) {
        // biz and taskName reach the scheduler but are ignored there; time is read in the given
        // unit.
        return this.defaultScheduler.schedule(biz, taskName, task, time, unit);
    }

    @NonNull
    @Override
    public ScheduledFuture<?> scheduleDelayed(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable task, long time) {
        // time is taken as milliseconds, so 500 runs the task about half a second later.
        return this.defaultScheduler.schedule(biz, taskName, task, time, TimeUnit.MILLISECONDS);
    }

    @NonNull
    @Override
    public <V> Future<V> submitCallable(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Callable<V> callable, long time, @NonNull TimeUnit unit) {
        // The returned Future yields the callable's result or holds its exception.
        return this.defaultScheduler.scheduleCallable(biz, taskName, callable, time, unit);
    }

    @NonNull
    @Deprecated
    @Override
    public TaskSubmitter getStatisticsLegacy() {
        // Same pool as postTask and getStatistics.
        return this.reservedExecutor;
    }

    @NonNull
    @Deprecated
    @Override
    public HandlerWrapper getBizHandlerOrCreate(@NonNull ThreadBiz biz, boolean restartOnDie) {
        // Builds a new wrapper on every call, on the shared looper held by
        // HandlerFactory.LooperHolder; nothing is cached here.
        return new HandlerWrapper(biz, HandlerFactory.LooperHolder.looper, restartOnDie);
    }

    @Deprecated
    public void quitBizThread(@NonNull ThreadBiz biz, boolean ensureExists) {
        // Tags are dropped even when ensureExists is false; in that case the thread leaves the map
        // but is not quit.
        synchronized (this.bizThreads) {
            HandlerThread removed = this.bizThreads.remove(biz);
            if (removed != null && ensureExists) {
                removed.quit();
            }
            this.bizThreadTags.remove(biz);
        }
    }

    @Deprecated
    @Override
    public void quitHandler(@NonNull ThreadBiz biz, @NonNull String id) {
        synchronized (this.bizThreads) {
            Set<String> set = this.bizThreadTags.get(biz);
            if (set != null) {
                set.remove(id);
            }
            // A missing or emptied tag set quits the thread: after createHandlerThread with ids a
            // and b, quitHandler with a leaves b, and quitHandler with b quits it. quitBiz takes
            // the bizThreads lock again, which works because Java monitors are reentrant.
            if (set == null || set.size() == 0) {
                quitBiz(biz);
            }
        }
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerWrapper getLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, boolean ensureExists) {
        return new HandlerWrapper(biz, looper, ensureExists);
    }

    @NonNull
    @Override
    public Thread newSubThread(@NonNull SubThreadBiz biz, @NonNull Runnable task) {
        // The thread is started before it is returned and is not tracked; its name is the parent
        // business name, then #, then the sub-business name.
        Thread thread = new Thread(task, biz.getParent().name() + "#" + biz.name());
        thread.start();
        return thread;
    }

    @NonNull
    @Override
    public HandlerThread getHandlerThread(@NonNull SubThreadBiz biz) {
        // A new, uncached HandlerThread on each call, started at once; nothing in this class ever
        // quits it.
        HandlerThread handlerThread = new HandlerThread(biz.getParent().name() + "#" + biz.name());
        handlerThread.start();
        return handlerThread;
    }

    @Override
    public void setSubThreadName(@NonNull SubThreadBiz biz, @NonNull String id) {
        synchronized (this.subThreads) {
            // Removes id from the sub-business's tags; once none is left, or none was ever added,
            // the cached HandlerThread is quit and both map entries are cleared.
            Set<String> set = this.subThreadTags.get(biz);
            if (set != null) {
                set.remove(id);
            }
            if (set == null || set.size() == 0) {
                HandlerThread removed = this.subThreads.remove(biz);
                if (removed != null) {
                    removed.quit();
                }
                this.subThreadTags.remove(biz);
            }
        }
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerThread getSubHandlerThread(@NonNull SubThreadBiz biz) {
        // Always starts the thread if this call creates it.
        return getHandlerThreadFlagged(biz, true);
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerThread getHandlerThreadFlagged(@NonNull SubThreadBiz biz, boolean actuallyStart) {
        synchronized (this.subThreads) {
            HandlerThread handlerThread = this.subThreads.get(biz);
            // Created and cached even when actuallyStart is false; a later createSubThread then
            // starts it, while a later call here returns it unstarted.
            if (handlerThread == null) {
                handlerThread = new HandlerThread(biz.getParent().name() + "#" + biz.name());
                this.subThreads.put(biz, handlerThread);
                if (actuallyStart) {
                    handlerThread.start();
                }
            }
            return handlerThread;
        }
    }

    @NonNull
    @Override
    public HandlerThread createHandlerThread(@NonNull ThreadBiz biz, @NonNull String thisId) {
        synchronized (this.bizThreads) {
            HandlerThread handlerThread = this.bizThreads.get(biz);
            if (handlerThread == null) {
                // Named with the business name alone and started at once; later calls for the same
                // biz reuse it.
                handlerThread = new HandlerThread(biz.name());
                this.bizThreads.put(biz, handlerThread);
                handlerThread.start();
            }
            Set<String> set = this.bizThreadTags.get(biz);
            if (set == null) {
                set = new HashSet<>();
                this.bizThreadTags.put(biz, set);
            }
            // Duplicate ids collapse in the HashSet, so an id added twice still needs only one
            // quitHandler call.
            set.add(thisId);
            return handlerThread;
        }
    }

    @NonNull
    @Override
    public HandlerThread createSubThread(@NonNull SubThreadBiz biz, @NonNull String thisId) {
        // Shares subThreads with getHandlerThreadFlagged, so it can find a thread that method
        // cached without starting; such a thread is started here.
        synchronized (this.subThreads) {
            HandlerThread handlerThread = this.subThreads.get(biz);
            if (handlerThread == null) {
                handlerThread = new HandlerThread(biz.getParent().name() + "#" + biz.name());
                this.subThreads.put(biz, handlerThread);
            }
            // Checking for NEW avoids a second start, which would throw
            // IllegalThreadStateException.
            if (handlerThread.getState() == Thread.State.NEW) {
                handlerThread.start();
            }
            Set<String> set = this.subThreadTags.get(biz);
            if (set == null) {
                set = new HashSet<>();
                this.subThreadTags.put(biz, set);
            }
            set.add(thisId);
            return handlerThread;
        }
    }

    @Deprecated
    @NonNull
    @Override
    public Handler createLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String name) {
        // biz and name are not used; this is a plain Handler on the given looper.
        return new Handler(looper);
    }

    @Deprecated
    public void quitBiz(@NonNull ThreadBiz biz) {
        // Always quits the thread if one is cached.
        quitBizThread(biz, true);
    }

    @NonNull
    @Override
    public TaskSubmitter getStatistics() {
        return this.reservedExecutor;
    }

    @NonNull
    @Deprecated
    @Override
    public HandlerWrapper getBizHandler(@NonNull ThreadBiz biz) {
        // Uses HandlerFactory's static map, so every ThreadManagerImpl gets the same wrapper per
        // business; putIfAbsent followed by get returns the first stored wrapper even under a
        // race.
        ConcurrentHashMap<ThreadBiz, HandlerWrapper> workerHandlers = HandlerFactory.bizExecutors;
        HandlerWrapper handlerWrapper = workerHandlers.get(biz);
        if (handlerWrapper == null) {
            workerHandlers.putIfAbsent(biz, new HandlerWrapper(biz, HandlerFactory.LooperHolder.looper));
            handlerWrapper = workerHandlers.get(biz);
        }
        return handlerWrapper;
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerWrapper getMainBizHandler(@NonNull ThreadBiz biz) {
        ConcurrentHashMap<ThreadBiz, HandlerWrapper> mainHandlers = HandlerFactory.mainExecutors;
        HandlerWrapper handlerWrapper = mainHandlers.get(biz);
        if (handlerWrapper == null) {
            // Same pattern as getBizHandler, but the wrappers sit on the main looper and in
            // HandlerFactory.mainExecutors.
            mainHandlers.putIfAbsent(biz, new HandlerWrapper(biz, Looper.getMainLooper()));
            handlerWrapper = mainHandlers.get(biz);
        }
        return handlerWrapper;
    }

    @NonNull
    @Deprecated
    @Override
    public HandlerWrapper getBizThread(@NonNull ThreadBiz biz) {
        // Not cached: each call builds a new wrapper on the main looper.
        return new HandlerWrapper(biz, Looper.getMainLooper());
    }

    @NonNull
    @Override
    public HandlerWrapper getLooperBizHandler(@NonNull ThreadBiz biz, @NonNull Looper looper) {
        // A new, uncached wrapper for the given looper on each call.
        return new HandlerWrapper(biz, looper);
    }

    @NonNull
    @Deprecated
    @Override
    public HandlerWrapper createHandlerWithCallback(@NonNull ThreadBiz biz, @NonNull Looper looper,
                                                    @NonNull HandlerWrapper.MessageHandler message) {
        // The MessageHandler goes to a wrapper that is new on each call.
        return new HandlerWrapper(biz, looper, message);
    }

    @NonNull
    @Deprecated
    @Override
    public HandlerWrapper createWithCallback(@NonNull ThreadBiz biz, @NonNull HandlerWrapper.MessageHandler message) {
        // Same as createHandlerWithCallback with the main looper.
        return new HandlerWrapper(biz, Looper.getMainLooper(), message);
    }

}
