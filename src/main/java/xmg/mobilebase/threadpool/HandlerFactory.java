/*
 * Supplies Android Handlers for businesses, on either the main looper or one shared background
 * looper. getMainHandler and getWorkerHandler cache one HandlerWrapper per business in static
 * maps, and ThreadManagerImpl's deprecated getters read those same maps. The create methods build
 * a new handler on every call. The background looper belongs to a single HandlerThread started the
 * first time LooperHolder.looper is read, so each worker handler from this class runs its messages
 * one after another on that thread.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

class HandlerFactory implements ThreadHandlerFactory {

    @NonNull
    static final ConcurrentHashMap<ThreadBiz, HandlerWrapper> bizExecutors = new ConcurrentHashMap<>();

    @NonNull
    static final ConcurrentHashMap<ThreadBiz, HandlerWrapper> mainExecutors = new ConcurrentHashMap<>();

    @NonNull
    static final ConcurrentHashMap<ThreadBiz, Handler> bizHandlers = new ConcurrentHashMap<>();

    @NonNull
    static final ConcurrentHashMap<ThreadBiz, Handler> mainHandlers = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the class is initialised, and its thread started, only on first access, and
     * class initialisation runs once even with concurrent callers.
     */
    static class LooperHolder {
        @NonNull
        static final Looper looper;

        static class HandlerThreadHolder {
            @NonNull
            final HandlerThread handlerThread = new HandlerThread(ThreadBiz.Reserved.getShortName() + "#HT");

            HandlerThreadHolder() {
                this.handlerThread.start();
            }
        }

        static {
            // The thread was started just before, so getLooper waits until that thread has
            // prepared its looper and then returns it.
            looper = new HandlerThreadHolder().handlerThread.getLooper();
        }

        LooperHolder() {
        }
    }

    HandlerFactory() {
    }

    /**
     * Double lookup: if two threads race, both may build a wrapper, but putIfAbsent keeps only the
     * first and both callers return the stored one.
     */
    @Override
    @NonNull
    public HandlerWrapper getMainHandler(@NonNull ThreadBiz biz) {
        HandlerWrapper handlerWrapper = mainExecutors.get(biz);
        if (handlerWrapper == null) {
            mainExecutors.putIfAbsent(biz, new HandlerWrapper(biz, Looper.getMainLooper()));
            handlerWrapper = mainExecutors.get(biz);
        }
        return handlerWrapper;
    }

    @Override
    @NonNull
    public HandlerWrapper getWorkerHandler(@NonNull ThreadBiz biz) {
        HandlerWrapper handlerWrapper = bizExecutors.get(biz);
        if (handlerWrapper == null) {
            bizExecutors.putIfAbsent(biz, new HandlerWrapper(biz, LooperHolder.looper));
            handlerWrapper = bizExecutors.get(biz);
        }
        return handlerWrapper;
    }

    /**
     * Not cached: each call yields a new wrapper on the shared background looper.
     */
    @Override
    @NonNull
    public HandlerWrapper createWorkerHandler(@NonNull ThreadBiz biz, @Nullable Handler.Callback callback, boolean restartOnDie, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
        return new HandlerWrapper(biz, LooperHolder.looper, callback, restartOnDie, threadOptions);
    }

    @Override
    @NonNull
    public HandlerWrapper createHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @Nullable Handler.Callback callback, boolean restartOnDie,
                                        @Nullable HandlerWrapper.ThreadOptions threadOptions) {
        return new HandlerWrapper(biz, looper, callback, restartOnDie, threadOptions);
    }

    /**
     * biz and name are not used; the handler is built from the looper, callback, restart flag and
     * options only.
     */
    @Override
    @NonNull
    public Handler createNamedHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String name, @Nullable Handler.Callback callback, boolean restartOnDie, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
        return new HandlerWrapper.DispatchHandler(looper, callback, restartOnDie, threadOptions);
    }

    @Override
    @NonNull
    public Handler createNamedWorkerHandler(@NonNull ThreadBiz biz, @NonNull String name, @Nullable Handler.Callback callback, boolean restartOnDie, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
        return new HandlerWrapper.DispatchHandler(LooperHolder.looper, callback, restartOnDie, threadOptions);
    }
}
