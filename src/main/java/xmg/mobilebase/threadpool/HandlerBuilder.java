/*
 * Hands out handlers from one factory that is created lazily on first use and shared by every
 * builder. createDefault and createCustom return the factory's main or worker handler directly.
 * ofMain and ofLooper start a builder, setCallback optionally adds a callback, and create or
 * createWithName then picks the factory method from the handler type.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds handlers through the configured handler creator.
 */
public class HandlerBuilder {

    @NonNull
    private static volatile ThreadHandlerFactory creator;
    private static Object lock = new Object();
    /**
     * getCreator instantiates this class reflectively; when it is null, the built-in
     * HandlerFactory is used instead.
     */
    private static Class<? extends ThreadHandlerFactory> creatorClass;

    static {
        // Runs at class load, so creatorClass is set before any call can reach getCreator.
        initCreatorClass();
    }

    @NonNull
    private final HandlerType type;
    @NonNull
    private final ThreadBiz biz;
    @NonNull
    private Looper looper = Looper.getMainLooper();
    @Nullable
    Handler.Callback callback;
    private boolean async = false;

    private HandlerBuilder(@NonNull HandlerType type, @NonNull ThreadBiz biz) {
        this.type = type;
        this.biz = biz;
        init();
    }

    private HandlerBuilder(@NonNull HandlerType type, @NonNull ThreadBiz biz, @NonNull Looper looper) {
        this.type = type;
        this.biz = biz;
        this.looper = looper;
        init();
    }

    @NonNull
    private static ThreadHandlerFactory getCreator() {
        // Double-checked locking: the volatile read skips the lock once a creator exists, and the
        // second check stops two threads from each building one.
        if (creator == null) {
            synchronized (lock) {
                if (creator == null) {
                    try {

                        if (HandlerBuilder.creatorClass != null) {
                            // newInstance needs an accessible no-argument constructor; a failure
                            // is logged and leaves creator null.
                            creator = HandlerBuilder.creatorClass.newInstance();
                        } else {
                            creator = new HandlerFactory();
                        }
                    } catch (IllegalAccessException e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } catch (InstantiationException e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } catch (Exception e) {
                        Log.e("HandlerBuilder", "newInstance", e);
                    } finally {

                        // Runs after a caught exception too, so a failed instantiation surfaces as
                        // IllegalStateException; the field stays null, so a later call tries
                        // again.
                        if (creator == null) {
                            throw new IllegalStateException("No implementation found for IHandlerCreator");
                        }
                    }
                }
            }
        }
        return creator;
    }

    private static void initCreatorClass() {
        HandlerBuilder.creatorClass = ThreadHandlerManager.class;
    }

    /**
     * Returns the main handler of the creator for the given biz.
     *
     * @param biz {@link ThreadBiz}
     * @return HandlerWrapper
     */
    @NonNull
    public static HandlerWrapper createDefault(@NonNull ThreadBiz biz) {
        return getCreator().getMainHandler(biz);
    }

    /**
     * Returns the worker handler of the creator for the given biz.
     *
     * @return HandlerWrapper
     */
    @NonNull
    public static HandlerWrapper createCustom(@NonNull ThreadBiz biz) {
        return getCreator().getWorkerHandler(biz);
    }

    @NonNull
    public static HandlerBuilder ofMain(@NonNull ThreadBiz biz) {
        return new HandlerBuilder(HandlerType.Main, biz);
    }

    @NonNull
    public static HandlerBuilder ofLooper(@NonNull ThreadBiz biz, @NonNull Looper looper) {
        return new HandlerBuilder(HandlerType.Normal, biz, looper);
    }

    private void init() {
    }

    /**
     * Creates a handler of the configured type.
     *
     * @return HandlerWrapper
     */
    @NonNull
    public HandlerWrapper create() {
        // Main targets the main looper, Work needs no looper, and Normal (from ofLooper) uses the
        // looper passed in.
        switch (type) {
            case Main:
                return getCreator().createHandler(biz, Looper.getMainLooper(), callback, async, null);
            case Work:
                return getCreator().createWorkerHandler(biz, callback, async, null);
            default:
                return getCreator().createHandler(biz, looper, callback, async, null);
        }
    }

    @NonNull
    public Handler createWithName(@NonNull String name) {
        // Same dispatch as create, also passing the name to the creator.
        switch (type) {
            case Main:
                return getCreator().createNamedHandler(biz, Looper.getMainLooper(), name, callback, async, null);
            case Work:
                return getCreator().createNamedWorkerHandler(biz, name, callback, async, null);
            default:
                return getCreator().createNamedHandler(biz, looper, name, callback, async, null);
        }
    }

    /**
     * The type of handler
     */
    enum HandlerType {
        Main,
        Work,
        Normal
    }

    @NonNull
    public HandlerBuilder setCallback(@NonNull Handler.Callback callback) {
        // The callback is read when create or createWithName runs, so it must be set before then.
        this.callback = callback;
        return this;
    }

}
