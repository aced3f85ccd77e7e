/*
 * Routes Message2 objects to the targets registered under their name and can forward them to
 * another process. send goes through dispatch, which delivers to each target in list order and
 * then, if asked, hands the message to DispatcherHolder.dispatcher or, when that is null, to the
 * MultiMessageDispatcher set in the constructor. postToReceiver chooses the thread for each target
 * from its ThreadMode, running it inline or queuing it on a main-thread HandlerPoster, a
 * BackgroundPoster or an AsyncPoster, each built lazily under the instance lock. The single
 * instance comes from a holder class.
 */
package app.message;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import event.dispatch.DispatchTarget;
import eventbus.AsyncPoster;
import eventbus.BackgroundPoster;
import eventbus.HandlerPoster;
import xmg.mobilebase.basekit.message.thread.ThreadMode;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.TaskSubmitter;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class MessageCenter {
    /**
     * Targets per message name; a list's order is the delivery order in dispatch and is walked
     * backwards by dispatchInReverse.
     */
    private final Map<String, List<DispatchTarget>> receivers = new ConcurrentHashMap<String, List<DispatchTarget>>();

    @Nullable
    private BackgroundPoster backgroundPoster;
    @Nullable
    private HandlerPoster postHandler;
    @Nullable
    private AsyncPoster asyncPoster;

    /**
     * Synchronized lazy creation so concurrent first uses share one poster.
     */
    private synchronized AsyncPoster getAsyncPoster() {
        if (asyncPoster == null) {
            asyncPoster = new AsyncPoster(this);
        }
        return asyncPoster;
    }

    private synchronized BackgroundPoster getBackgroundPoster() {
        if (backgroundPoster == null) {
            backgroundPoster = new BackgroundPoster(this);
        }
        return backgroundPoster;
    }

    /**
     * Time limit in milliseconds for one postToReceiver call; for queued modes only the enqueue is
     * timed.
     */
    private long slowThresholdMs = 50;

    /**
     * The boolean is the forward-to-other-process flag; this path never delivers in reverse.
     */
    public void send(Message2 message, boolean type) {
        dispatch(message, false, type);
    }

    private synchronized HandlerPoster getPostHandler() {
        if (postHandler == null) {
            postHandler = new HandlerPoster(10);
            // The handler is built on the main looper with the poster as its callback, so queued
            // messages are delivered on the main thread.
            postHandler.setHandler(HandlerBuilder.ofMain(ThreadBiz.HX).setCallback(postHandler).create());
        }
        return postHandler;
    }

    /**
     * isMainThread is computed once by the caller and reused for every target of the same message.
     */
    private void postToReceiver(@NonNull DispatchTarget dispatchTarget, @NonNull Message2 message, boolean isMainThread) {
        long start = System.currentTimeMillis();
        MessageReceiver messageReceiver = dispatchTarget.getListener();
        if (messageReceiver == null) {
            Logger.i("MessageCenter", "[postToReceiver] messageReceiver is null, " + "name:" + message.name + " message0:" + message);
            return;
        }
        ThreadMode mode = dispatchTarget.getMode();
        switch (mode) {
            case POSTING:
                messageReceiver.receive(message);
                break;
            // Runs inline if already on the main thread, otherwise queues it for the main thread.
            case MAIN:
                if (isMainThread) {
                    messageReceiver.receive(message);
                } else {
                    getPostHandler().enqueue(messageReceiver, message);
                }
                break;
            // Always queued, even on the main thread, so delivery comes after the current
            // main-thread work.
            case MAIN_ORDERED:
                getPostHandler().enqueue(messageReceiver, message);
                break;
            // Inverse of MAIN: already off the main thread it runs inline, on the main thread it
            // moves to the background poster.
            case BACKGROUND:
                if (isMainThread) {
                    getBackgroundPoster().enqueue(messageReceiver, message);
                } else {
                    messageReceiver.receive(message);
                }
                break;
            case ASYNC:
                getAsyncPoster().enqueue(messageReceiver, message);
                break;
            // Returns before the timing check, so an unknown mode never triggers the slow warning.
            default:
                Logger.d("MessageCenter", "Unknown thread mode" + mode);
                return;
        }
        // Example: a POSTING receiver taking 80 ms gives 80 > 50 and logs a warning; exactly 50 ms
        // does not.
        long timeConsume = System.currentTimeMillis() - start;
        if (timeConsume > slowThresholdMs) {
            Logger.warn("MessageCenter",
                    "please check sendMessageInverse : " + message.name + " , data : " + message.data);
        }
    }

    private void dispatch(Message2 message, boolean isInverse, boolean sendToOtherProcess) {
        // Null messages and empty names return before any forwarding, so they never reach another
        // process either.
        if (message == null) {
            return;
        }
        String messageName = message.name;
        if (TextUtils.isEmpty(messageName)) {
            return;
        }
        List<DispatchTarget> dispatchTargets = receivers.get(messageName);
        boolean isMainThread = isMainThread();
        if (dispatchTargets != null && !dispatchTargets.isEmpty()) {
            // Reverse mode passes lastOnly as true, so only the last non-null target receives the
            // message.
            if (isInverse) {
                dispatchInReverse(message, true, sendToOtherProcess);
            } else {
                for (DispatchTarget dispatchTarget : dispatchTargets) {
                    postToReceiver(dispatchTarget, message, isMainThread);
                }
            }
        }
        // Forwarding happens whether or not any local target exists.
        if (sendToOtherProcess) {
            if (DispatcherHolder.dispatcher == null) {
                multiDispatcher.send(message);
            } else {
                DispatcherHolder.dispatcher.send(message);
            }
        }
    }

    /**
     * Static, but assigned only in the constructor, so it is set once the singleton has been
     * created.
     */
    private static MultiMessageDispatcher multiDispatcher;

    // 倒序寻找消息
    private void dispatchInReverse(Message2 message, boolean lastOnly, boolean sendToOtherProcess) {
        if (message == null) {
            return;
        }
        String messageName = message.name;
        if (TextUtils.isEmpty(messageName)) {
            return;
        }
        List<DispatchTarget> dispatchTargets = receivers.get(messageName);
        boolean isMainThread = isMainThread();
        if (dispatchTargets != null) {
            // Walks from last to first and skips null entries. With lastOnly true, only the last non-null
            // target receives the message.
            for (int i = dispatchTargets.size() - 1; i >= 0; i--) {
                DispatchTarget dispatchTarget = dispatchTargets.get(i);
                if (dispatchTarget != null) {
                    postToReceiver(dispatchTarget, message, isMainThread);
                    if (lastOnly) {
                        break;
                    }
                }
            }
        }
        // Same forwarding rule as in dispatch: DispatcherHolder.dispatcher wins when it is set.
        if (sendToOtherProcess) {
            if (DispatcherHolder.dispatcher == null) {
                multiDispatcher.send(message);
            } else {
                DispatcherHolder.dispatcher.send(message);
            }
        }
    }

    private TaskSubmitter executor;

    /**
     * Lazily fetches the thread pool's statistics submitter once and then reuses it.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public synchronized TaskSubmitter getExecutor() {
        if (executor == null) {
            executor = ThreadPool.getInstance().getStatistics();
        }
        return executor;
    }

    private MessageCenter() {
        multiDispatcher = MultiMessageDispatcher.getInstance();
    }

    public static MessageCenter getInstance() {
        return MessageCenter.InstanceHolder.instance;
    }

    /**
     * The instance is created when getInstance first touches this class, and JVM class
     * initialisation makes that thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final MessageCenter instance = new MessageCenter();
    }

    private boolean isMainThread() {
        // A thread without a looper gets null here and counts as not being on the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
