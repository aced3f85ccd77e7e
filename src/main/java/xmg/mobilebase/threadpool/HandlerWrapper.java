/*
 * Wraps one android.os.Handler, built once in the constructor through the overridable factories
 * createSimpleHandler and createHandler, and forwards posting, sending, message obtaining and
 * removal calls to it. The name and tag arguments of the public methods are not used at this
 * level; a subclass can override the methods to attach them to each message. getHandler and
 * getLooper expose the built Handler directly.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HandlerWrapper {
    @NonNull
    final Handler handler;

    HandlerWrapper(@NonNull ThreadBiz biz, @NonNull Looper looper) {
        this(biz, looper, false);
    }

    /**
     * The factories are virtual calls made from this constructor, so an override runs before the
     * subclass constructor body and must not read subclass fields, which are still unset at that
     * point.
     */
    HandlerWrapper(@NonNull ThreadBiz biz, @NonNull Looper looper, boolean async) {
        this.handler = this.createSimpleHandler(looper, async);
    }

    @Deprecated
    HandlerWrapper(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull MessageHandler messageHandler) {
        this(biz, looper, messageHandler, false);
    }

    /**
     * Adapts the older MessageHandler interface into a Handler.Callback, so non-runnable messages
     * on this handler go to the MessageHandler instead of Handler.handleMessage.
     */
    @Deprecated
    HandlerWrapper(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull MessageHandler messageHandler, boolean async) {
        this.handler = this.createHandler(looper, new CallbackAdapter(messageHandler), async, null);
    }

    HandlerWrapper(@NonNull ThreadBiz biz, @NonNull Looper looper, @Nullable Handler.Callback callback, boolean async, @Nullable ThreadOptions options) {
        this.handler = this.createHandler(looper, callback, async, options);
    }

    @NonNull
    public Looper getLooper() {
        return this.handler.getLooper();
    }

    @NonNull
    public Handler getHandler() {
        return this.handler;
    }

    @NonNull
    Handler createHandler(@NonNull Looper looper, @Nullable Handler.Callback callback, boolean async, @Nullable ThreadOptions options) {
        return new DispatchHandler(looper, callback, async, options);
    }

    /**
     * Both overrides delegate straight to Handler, so dispatch keeps the standard order: the
     * message's runnable first, then the callback, then handleMessage.
     */
    static class DispatchHandler extends Handler {
        public DispatchHandler(@NonNull Looper looper, @Nullable Callback callback, boolean async, @Nullable ThreadOptions options) {
            super(looper, callback);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Used by the constructors that take no callback; the base version returns a bare Handler on
     * the given looper.
     */
    @NonNull
    Handler createSimpleHandler(@NonNull Looper looper, boolean async) {
        return new Handler(looper);
    }

    /**
     * The obtain helpers set this wrapper's Handler as target, so sendToTarget on the result lands
     * on the same looper; name is not used here.
     */
    @NonNull
    public Message obtainMessage(@NonNull String name, int what) {
        return Message.obtain(this.handler, what);
    }

    @NonNull
    public Message obtainMessageWith(@NonNull String name, int what, int arg1, int arg2, @Nullable Object obj) {
        return Message.obtain(this.handler, what, arg1, arg2, obj);
    }

    @NonNull
    public Message obtainRunnableMessage(@NonNull String name, @NonNull Runnable runnable) {
        return Message.obtain(this.handler, runnable);
    }

    /**
     * post and postNamed ignore name and tag here and return Handler.post's result, which is false
     * once the looper is quitting.
     */
    public boolean post(@NonNull String name, @NonNull Runnable r) {
        return this.handler.post(r);
    }

    public boolean postNamed(@NonNull String name, @NonNull String tag, @NonNull Runnable r) {
        return this.handler.post(r);
    }

    public boolean postDelayed(@NonNull String name, @NonNull Runnable r, long delayMillis) {
        return this.handler.postDelayed(r, delayMillis);
    }

    public void removeCallback(@NonNull Runnable r) {
        this.handler.removeCallbacks(r);
    }

    /**
     * A null token removes every pending callback and message of this handler.
     */
    public void removeCallbacksAndMessages(@Nullable Object token) {
        this.handler.removeCallbacksAndMessages(token);
    }

    public void removeMessages(int what) {
        this.handler.removeMessages(what);
    }
    public boolean sendEmptyMessage(@NonNull String name, int what) {
        return this.handler.sendEmptyMessage(what);
    }

    public boolean sendNamedEmptyMessage(@NonNull String name, @NonNull String tag, int what) {
        return this.handler.sendEmptyMessage(what);
    }

    public boolean sendDelayedEmptyMessage(@NonNull String name, int what, long delayMillis) {
        return this.handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessage(@NonNull String name, final @NonNull Message message) {
        return this.handler.sendMessage(message);
    }

    public boolean sendDelayedMessage(@NonNull String name, final @NonNull Message message, long delayMillis) {
        return this.handler.sendMessageDelayed(message, delayMillis);
    }

    public interface MessageHandler {
        void handleMessage(@NonNull Message msg);
    }

    public static class ThreadOptions {
    }

    static class CallbackAdapter implements Handler.Callback {
        @NonNull
        private final MessageHandler messageHandler;

        CallbackAdapter(@NonNull MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        /**
         * Returning true tells Handler.dispatchMessage the message is consumed, so
         * Handler.handleMessage is never reached for messages routed through this adapter.
         */
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            this.messageHandler.handleMessage(msg);
            return true;
        }
    }
}
