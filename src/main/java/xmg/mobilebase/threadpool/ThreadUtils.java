/*
 * Static helpers shared by the pool and handler code: per-business sequence counters, a global id
 * counter, registration of thread ids and names into ThreadPoolConfig maps, per-thread recording
 * of task names, and the formats for thread and task names. Counters live in ConcurrentHashMaps
 * keyed by business value and are created on first use, so callers on any thread share one
 * sequence per key.
 */
package xmg.mobilebase.threadpool;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

public class ThreadUtils {//线程相关辅助方法：计数、线程登记与任务记录
    private static final ConcurrentHashMap<SubThreadBiz, AtomicInteger> subBizCounters = new ConcurrentHashMap<>();//子业务计数器


    /**
     * A ClassCastException is logged and the call tried once more, with any second failure logged
     * and swallowed. An IllegalArgumentException from a non-positive keep-alive time is not caught
     * and reaches the caller.
     */
    public static void enableCoreTimeout(@NonNull ThreadPoolExecutor mExecutor) {
        try {
            mExecutor.allowCoreThreadTimeOut(true);//允许核心线程超时
        } catch (ClassCastException ex) {
            Logger.error("ThreadUtils", "allowCoreThreadTimeOut exception", ex);
            try {
                mExecutor.allowCoreThreadTimeOut(true);
            } catch (Throwable retryEx) {
                Logger.error("ThreadUtils", "allowCoreThreadTimeOut second exception", retryEx);
            }
        }

    }

    /**
     * putIfAbsent then get makes racing first callers share one counter: the first call for a key
     * returns 1, the next 2, and so on. These counts are separate from nextSubBizLocalId even for
     * the same key.
     */
    public static int nextSubBizId(@NonNull SubThreadBiz biz) {//下个子业务id
        AtomicInteger counter = subBizCounters.get(biz);//子业务计数器
        if (counter == null) {
            subBizCounters.putIfAbsent(biz, new AtomicInteger(1));
            counter = subBizCounters.get(biz);
        }

        return counter == null ? 1 : counter.getAndIncrement();
    }

    private static final ConcurrentHashMap<ThreadBiz, AtomicInteger> bizCounters = new ConcurrentHashMap<>();//业务计数器

    public static int nextBizId(@NonNull ThreadBiz biz) {//下个业务id
        AtomicInteger counter = bizCounters.get(biz);//业务计数器
        if (counter == null) {
            bizCounters.putIfAbsent(biz, new AtomicInteger(1));
            counter = bizCounters.get(biz);
        }

        return counter == null ? 1 : counter.getAndIncrement();
    }

    private static final ConcurrentHashMap<SubThreadBiz, AtomicInteger> subBizCounterPool = new ConcurrentHashMap<>();
    public static int nextSubBizLocalId(@NonNull SubThreadBiz biz) {//下个子业务本地id
        AtomicInteger counter = subBizCounterPool.get(biz);
        if (counter == null) {
            subBizCounterPool.putIfAbsent(biz, new AtomicInteger(1));
            counter = subBizCounterPool.get(biz);
        }

        return counter == null ? 1 : counter.getAndIncrement();
    }

    public static long workerThreadId = 0L;
    private static final long mainThreadId = Looper.getMainLooper().getThread().getId();//主线程id


    private static final AtomicInteger idCounter = new AtomicInteger(1);//全局自增id
    public static final ThreadInfoBuilder mainThreadQueue = new ThreadInfoBuilder();//主线程信息构建
    private static final ThreadInfoBuilder workerThreadQueue = new ThreadInfoBuilder();

    private static final ConcurrentHashMap<Long, ThreadInfoBuilder> threadQueues = new ConcurrentHashMap<>();
    /**
     * BizHandlerThread.run calls this from the new thread itself, so the tid matches; the first
     * two maps hold the tid and Java id pairing in both directions, the third the name by tid.
     */
    public static void registerThread(long currentThreadId, int tid, @NonNull String name) {
        ThreadPoolConfig.threadStartTimes.put(tid, currentThreadId);
        ThreadPoolConfig.threadIdsByTid.put(currentThreadId, tid);
        ThreadPoolConfig.threadNames.put(tid, name);

    }

    /**
     * Main and worker threads use fixed builders; any other thread gets a builder made on its
     * first task, logged once, and kept for later calls. putIfAbsent then get keeps racing first
     * tasks on one builder.
     */
    public static void postTask(long currentThreadId, @NonNull String name, @Nullable String tag) {
        ThreadInfoBuilder builder;

        if (currentThreadId == mainThreadId) {
            builder = mainThreadQueue;
        } else if (currentThreadId == workerThreadId) {
            builder = workerThreadQueue;
        } else {
            builder = threadQueues.get(currentThreadId);
            if (builder == null) {
                Logger.info("ThreadUtils", "thread start task:" + name);
                threadQueues.putIfAbsent(currentThreadId, new ThreadInfoBuilder());
                builder = threadQueues.get(currentThreadId);
            }
        }

        builder.withNameAndTag(name, tag);
    }

    @Nullable
    public static String getTaskName(@NonNull Runnable r) {
        return r instanceof NamedTask ? ((NamedTask)r).getTaskName() : null;
    }

    /**
     * Pre-increments a counter that starts at 1, so the first id returned is 2.
     */
    public static int nextId() {//下个id
        return idCounter.incrementAndGet();
    }

    public static boolean isTrackedTask(@NonNull Runnable r) {//是否跟踪任务
        return r instanceof NamedTask && ((NamedTask)r).isUrgent();
    }

    /**
     * A business with short name "R" and name "HT" gives "R#HT"; XmgHandlerImpl compares looper
     * thread names against this form for ThreadBiz.Reserved.
     */
    @NonNull
    static String buildThreadName(@NonNull ThreadBiz biz, @NonNull String name) {//构建线程名称
        return biz.getShortName() + "#" + name;//业务短名+#+线程名称
    }

    /**
     * Uses the enum name, not the short name: constant A, name "load" and seq 3 give "A#load#3".
     */
    @NonNull
    public static String buildTaskName(@NonNull ThreadBiz biz, @NonNull String name, int seq) {//构建任务名称
        return biz.name() + "#" + name + "#" + seq;
    }
}
