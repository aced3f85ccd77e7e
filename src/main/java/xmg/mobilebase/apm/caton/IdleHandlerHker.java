/*
 * Times each idle handler on the main thread and keeps a short history of them. It does this by
 * swapping the main MessageQueue's idle-handler list, through reflection, for a ProxyArrayList
 * that wraps every added handler in an IdleHandlerProxy. Around each run, the proxy posts a start
 * message and then an end message to a worker handler. The worker's callback keeps the bounded
 * `records` deque, guarded by its own monitor, and logs slow tasks. `getRecords` and `dumpRecords`
 * read a copy of that history. The proxy constructor reads the singleton's `workHandler`, so
 * `getInstance` builds the worker before any handler is wrapped.
 */
package xmg.mobilebase.apm.caton;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import threadpool.ThreadPool;
import xmg.mobilebase.apm.common.ApmLog;

public class IdleHandlerHker {

    /**
     * Published through double-checked locking in `getInstance`; `volatile` makes the fully built
     * object visible to other threads.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static volatile IdleHandlerHker instance = null;
    /**
     * Trimming starts only when size exceeds 50, so the deque settles at 51 entries: at 50 one
     * more is appended, and from 51 on each start evicts the head.
     */
    private static int maxQueueSize = 50; // 最大记录数
    /**
     * Compared with a strict greater-than, so a task of exactly 1500 ms is not logged.
     */
    private static long slowTaskThresholdMs = 1500; // 超过此时间的task需要打印出来查看
    /**
     * Both task fields are read and written only inside the callback, on the worker thread. An end
     * message therefore pairs with the most recent start message.
     */
    private long taskStartTime;
    private String currentTaskName;
    private Deque<IdleRecord> records;
    Handler workHandler;

    /**
     * Both timestamps are taken when the worker handles each message, so the measured cost is the
     * gap between handling start and end, not the exact run time on the main thread.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case IdleHandlerProxy.MSG_TASK_START:
                    currentTaskName = (String) msg.obj;
                    taskStartTime = System.currentTimeMillis();
                    synchronized (records) {
                        IdleRecord record;
                        if (records.size() > maxQueueSize) {
                            try {    // 条件满足时裁剪队列头部的元素
                                // The evicted head object is reused below rather than dropped; if
                                // polling fails, a fresh record is allocated instead.
                                record = records.pollFirst();
                            } catch (Throwable t) {
                                record = null;
                            }
                            if (record == null) {
                                record = new IdleRecord(currentTaskName, taskStartTime);
                            } else {
                                record.reset(currentTaskName, taskStartTime);
                            }

                            records.addLast(record);
                        } else {
                            IdleRecord ng = new IdleRecord(currentTaskName, taskStartTime);
                            records.addLast(ng);
                        }
                    }
                    break;
                case IdleHandlerProxy.MSG_TASK_END:
                    long taskEndTime = System.currentTimeMillis();
                    long taskCostTime = taskEndTime - taskStartTime;
                    synchronized (records) {
                        if (!records.isEmpty()) {
                            // Tasks under 2 ms are discarded: `pollLast` removes the record the
                            // matching start just appended. For example, start at 1000 and end at
                            // 1001 gives a cost of 1, and the entry is dropped.
                            if (taskCostTime < 2) {
                                records.pollLast();
                            } else {
                                records.peekLast().setEndTime(taskEndTime);
                            }
                        }
                    }
                    if (taskCostTime > slowTaskThresholdMs) {
                        ApmLog.info("Papm.Caton.IdleHandlerHk", "taskEndRunnable task: " + currentTaskName
                                + " cost time: " + taskCostTime);
                    }
                    break;
                default:
                    break;
            }
            // Returning true tells Handler that the message was consumed by this callback.
            return true;
        }
    };

    private IdleHandlerHker() {
        records = new LinkedList<>();
        HandlerThread hackerThread = ThreadPool.getInstance().newHandlerThread("Caton");
        workHandler = ThreadPool.getInstance().newHandler(hackerThread.getLooper(), messageCallback);
    }

    public static IdleHandlerHker getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (IdleHandlerHker.class) {
            if (instance != null) {
                return instance;
            }
            instance = new IdleHandlerHker();
        }
        return instance;
    }

    @Nullable
    public String dumpRecords() {
        return IdleRecord.dump(getRecords());
    }

    /**
     * The copy is taken under the same lock the worker uses, so callers can iterate it freely
     * while recording goes on.
     */
    @Nullable
    public Queue<IdleRecord> getRecords() {
        synchronized (records) {
            return new LinkedList<>(records);
        }
    }

    @SuppressWarnings("unchecked")
    void hookIdleHandlers() {
        // `Looper.getQueue` exists only from API 23 (M), so older devices are left unhooked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ApmLog.info("Papm.Caton.IdleHandlerHk", "sdk int < M, return.");
            return;
        }

        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();

            Field f_mIdleHandlers = MessageQueue.class.getDeclaredField("mIdleHandlers");
            f_mIdleHandlers.setAccessible(true);
            ArrayList<MessageQueue.IdleHandler> origin;
            synchronized (queue) { // Invocation should always be guarded by the queue object.
                origin = (ArrayList<MessageQueue.IdleHandler>) f_mIdleHandlers.get(queue);
                if (origin == null) {
                    return;
                }
                ApmLog.info("Papm.Caton.IdleHandlerHk", "originIdleHandlers size: " + origin.size());
                ProxyArrayList<MessageQueue.IdleHandler> proxy = new ProxyArrayList<>();
                // Each existing handler is re-added through the proxy's `add`, so every one is
                // wrapped, in its original order.
                copyHandlers(origin, proxy);
                // From here on, the queue's own add and remove calls for idle handlers land in
                // `ProxyArrayList`.
                f_mIdleHandlers.set(queue, proxy);
            }
        } catch (Throwable t) {
            ApmLog.error("Papm.Caton.IdleHandlerHk", "hk main thread idle handler error.", t);
        }
    }

    void copyHandlers(@NonNull ArrayList<MessageQueue.IdleHandler> origin,
                      @NonNull ProxyArrayList<MessageQueue.IdleHandler> proxy) {
        if (!origin.isEmpty()) {
            for (MessageQueue.IdleHandler idleHandler : origin) {
                proxy.add(idleHandler);
            }
        }
    }

    static class IdleHandlerProxy implements MessageQueue.IdleHandler {
        static final int MSG_TASK_START = 1001;
        static final int MSG_TASK_END = 1002;
        private final MessageQueue.IdleHandler wrapped;
        private Handler handler;

        IdleHandlerProxy(MessageQueue.IdleHandler wrapped) {
            this.wrapped = wrapped;
            this.handler = IdleHandlerHker.getInstance().workHandler;
        }

        @Override
        public boolean queueIdle() {
            // The task name recorded for the start is the wrapped handler's `toString()`.
            Message msg = handler.obtainMessage(MSG_TASK_START, wrapped.toString());
            handler.sendMessage(msg);

            boolean ret = wrapped.queueIdle();

            msg = handler.obtainMessage(MSG_TASK_END, "");
            handler.sendMessage(msg);
            // The wrapped result is passed through unchanged. A false result makes the queue
            // remove this proxy from the list, which goes through the `IdleHandlerProxy` branch of
            // `remove`.
            return ret;
        }

    }

    static class ProxyArrayList<T> extends ArrayList {
        /**
         * Maps each original handler to its proxy, so a remove that passes the original can find
         * the element actually stored.
         */
        Map<MessageQueue.IdleHandler, IdleHandlerProxy> map = new HashMap<>();

        @Override
        public boolean add(Object object) {
            if (object == null) {
                ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList add is null.");
                return false;
            }

            if (!(object instanceof MessageQueue.IdleHandler)) {
                ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList add not IdleHandler.");
                return false;
            }

            MessageQueue.IdleHandler idleHandler = ((MessageQueue.IdleHandler) object);

            IdleHandlerProxy proxy = new IdleHandlerProxy(idleHandler);
            map.put(idleHandler, proxy);
            ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList add o: " + object);
            return super.add(proxy);
        }

        @Override
        public boolean remove(@Nullable Object o) {
            if (o == null) {
                ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList remove is null.");
                return false;
            }

            if (o instanceof IdleHandlerProxy) {
                IdleHandlerProxy proxy = (IdleHandlerProxy) o;
                map.remove(proxy.wrapped);
                ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList remove 0 o: " + proxy.wrapped);
                return super.remove(o);
            } else if (o instanceof MessageQueue.IdleHandler) {
                // If the handler was never added, the map yields null. Nothing is removed then,
                // since `add` never stores null.
                IdleHandlerProxy proxy = map.remove(o);
                ApmLog.info("Papm.Caton.IdleHandlerHk", "ProxyArrayList remove 1 o: " + o);
                return super.remove(proxy);
            } else {
                ApmLog.warn("Papm.Caton.IdleHandlerHk", "ProxyArrayList remove input may error: ");
                return false;
            }

        }



    }


}
