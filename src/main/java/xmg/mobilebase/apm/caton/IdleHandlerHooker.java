/*
 * Times each idle handler that runs on the main thread. hookIdleHandlers uses reflection to
 * replace the main MessageQueue's private idle-handler list with a ProxyArrayList, which wraps
 * every added handler in an IdleHandlerWrapper. Around the real queueIdle call, each wrapper sends
 * a start message carrying the handler's text form, and then an end message, to a handler on a
 * background thread named Caton. That thread's callback keeps a bounded deque of FrameSpan
 * records, drops spans shorter than 2 ms and logs any run longer than 1500 ms. Start and end share
 * single fields, so timing depends on the one Caton looper handling each pair in the order it was
 * sent.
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

import app.thread2.TaskExecutor;
import xmg.mobilebase.apm.common.ApmLog;

@SuppressWarnings("unchecked")
public class IdleHandlerHooker {
    private static final String TAG = "Papm.Caton.IdleHandlerHook";
    private static volatile IdleHandlerHooker instance;
    /**
     * Text of the idle handler whose start message was handled last; it is read when a slow end is
     * logged.
     */
    private String currentTask;
    private static long slowTaskThresholdMs = 1500;
    /**
     * Written on a start message and read on the matching end message. Both are handled on the
     * Caton looper.
     */
    private long taskStartTime;
    /**
     * Once the deque holds more than this many spans, each start reuses the oldest span instead of
     * allocating a new one.
     */
    private static int maxRecords = 50;


    /**
     * Runs on the Caton thread. What 1001 opens a span and what 1002 closes it.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1001:
                    currentTask = (String) msg.obj;
                    taskStartTime = System.currentTimeMillis();
                    synchronized (records) {
                        // Example: with 51 spans stored, a start removes the oldest, resets it to
                        // the new task and appends it again, so the size stays 51. The null check
                        // covers a poll that returns nothing.
                        if (records.size() > maxRecords) {
                            FrameSpan frameSpan = null;
                            try {
                                frameSpan = records.pollFirst();
                            } catch (Throwable ignore) {
                            }

                            if (frameSpan == null) {
                                frameSpan = new FrameSpan(currentTask, taskStartTime);
                            } else {
                                frameSpan.reset(currentTask, taskStartTime);
                            }
                            records.addLast(frameSpan);
                        } else {
                            FrameSpan frameSpan = new FrameSpan(currentTask, taskStartTime);
                            records.addLast(frameSpan);
                        }
                    }

                    break;
                case 1002:
                    long endTaskTime = System.currentTimeMillis();
                    long costTime = endTaskTime - taskStartTime;

                    synchronized (records) {
                        if (!records.isEmpty()) {
                            // An end under 2 ms discards the newest span. Longer runs get an end
                            // time on the last span, which is the one the matching start appended.
                            if (costTime < 2) {
                                records.pollLast();
                            } else {
                                records.peekLast().setEndTime(endTaskTime);
                            }
                        }
                    }

                    if (costTime > slowTaskThresholdMs) {
                        ApmLog.info(TAG, "taskEndRunnable task: " + currentTask + " cost time: " + costTime);
                    }

                    break;
            }

            return true;
        }
    };


    /**
     * Changed only inside synchronized blocks on itself in the callback.
     */
    private Deque<FrameSpan> records = new LinkedList<>();

    private IdleHandlerHooker() {
        HandlerThread thread = TaskExecutor.getInstance().getNamedThread("Caton");
        // Creates the Caton handler here. Each wrapper reads it through getInstance, so the
        // singleton must exist before any wrapper runs.
        handler = TaskExecutor.getInstance().newHandlerWithCallback(thread.getLooper(), messageCallback);
    }

    public static IdleHandlerHooker getInstance() {
        // Double-checked lazy creation. The volatile field makes the finished instance visible to
        // other threads.
        if (instance != null) {
            return instance;
        }
        synchronized (IdleHandlerHooker.class) {
            if (instance != null) {
                return instance;
            }
            instance = new IdleHandlerHooker();
        }
        return instance;
    }

    Handler handler;

    void hookIdleHandlers() {
        // Below Android M, no hook is installed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            ApmLog.info(TAG, "sdk int < M, return.");
            return;
        }

        try {
            Looper mainLooper = Looper.getMainLooper();
            final MessageQueue mainQueue = mainLooper.getQueue();
            Field mIdleHandlersField = MessageQueue.class.getDeclaredField("mIdleHandlers");
            mIdleHandlersField.setAccessible(true);
            // Holds the queue's monitor while the list is read and replaced, so queue code that
            // locks the same monitor cannot change the list in between.
            synchronized (mainQueue) {
                ArrayList<MessageQueue.IdleHandler> originIdleHandlers = (ArrayList<MessageQueue.IdleHandler>) mIdleHandlersField.get(mainQueue);
                if (originIdleHandlers == null) {
                    return;
                }
                ApmLog.info(TAG, "originIdleHandlers size: " + originIdleHandlers.size());
                ProxyArrayList<MessageQueue.IdleHandler> proxyArrayList = new ProxyArrayList<>();
                // Existing handlers go through the proxy's add, so they are wrapped too, and later
                // additions to the list also pass through add.
                copyHandlers(originIdleHandlers, proxyArrayList);
                mIdleHandlersField.set(mainQueue, proxyArrayList);
            }
        } catch (Throwable e) {
            // A reflection failure is logged. The swap happens only as the last step, so the
            // original list stays in place on failure.
            ApmLog.error(TAG, "hook main thread idle handler error.", e);
        }
    }

    void copyHandlers(@NonNull ArrayList<MessageQueue.IdleHandler> originIdleHandlers, @NonNull ProxyArrayList<MessageQueue.IdleHandler> proxyArrayList) {
        if (originIdleHandlers.isEmpty()) {
            return;
        }
        for (MessageQueue.IdleHandler idleHandler : originIdleHandlers) {
            proxyArrayList.add(idleHandler);
        }
    }

    @Nullable
    public Queue<FrameSpan> getRecords() {
        return records;
    }

    static class IdleHandlerWrapper implements MessageQueue.IdleHandler {

        private final MessageQueue.IdleHandler origin;

        private Handler handler;

        IdleHandlerWrapper(MessageQueue.IdleHandler idleHandler) {
            this.origin = idleHandler;
            handler = IdleHandlerHooker.getInstance().handler;
        }

        @Override
        public boolean queueIdle() {
            boolean result;
            Message startMessage = null;
            // The wrapped handler's toString becomes the task name of the start span.
            startMessage = handler.obtainMessage(1001, origin.toString());
            handler.sendMessage(startMessage);

            // Runs the real idle handler on the calling thread. Its result is returned to the
            // queue unchanged.
            result = origin.queueIdle();


            Message endMessage = null;
            endMessage = handler.obtainMessage(1002, "");
            handler.sendMessage(endMessage);

            return result;
        }
    }

    /**
     * Maps each original handler to its wrapper, so removal works with either object.
     */
    static class ProxyArrayList<T> extends ArrayList {
        Map<MessageQueue.IdleHandler, IdleHandlerWrapper> map = new HashMap<>();

        @Override
        public boolean add(Object o) {

            if (o == null) {
                ApmLog.info(TAG, "ProxyArrayList add is null.");
                return false;
            }

            if (!(o instanceof MessageQueue.IdleHandler)) {
                ApmLog.info(TAG, "ProxyArrayList add not IdleHandler.");
                return false;
            }

            MessageQueue.IdleHandler idleHandler = (MessageQueue.IdleHandler) o;
            IdleHandlerWrapper IdleHandlerWrapper = new IdleHandlerWrapper(idleHandler);
            map.put(idleHandler, IdleHandlerWrapper);
            ApmLog.info(TAG, "ProxyArrayList add o: " + o);
            // Stores the wrapper, not the original. Adding the same handler twice creates two
            // wrappers, but the map keeps only the latest one.
            return super.add(IdleHandlerWrapper);
        }

        @Override
        public boolean remove(@Nullable Object o) {
            if (o == null) {
                ApmLog.info(TAG, "ProxyArrayList remove is null.");
                return false;
            }

            // A wrapper passed directly is removed together with its map entry.
            if (o instanceof IdleHandlerWrapper) {
                IdleHandlerWrapper IdleHandlerWrapper = (IdleHandlerWrapper) o;
                map.remove(IdleHandlerWrapper.origin);

                ApmLog.info(TAG, "ProxyArrayList remove 0 o: " + IdleHandlerWrapper.origin);
                return super.remove(o);
            }

            if (o instanceof MessageQueue.IdleHandler) {
                // An original handler is translated to its wrapper through the map. If it was
                // never added, the lookup yields null.
                IdleHandlerWrapper realIdleHandler = map.remove(o);
                ApmLog.info(TAG, "ProxyArrayList remove 1 o: " + o);
                return super.remove(realIdleHandler);
            }

            ApmLog.warn(TAG, "ProxyArrayList remove input may error: ");
            return false;
        }
    }
}
