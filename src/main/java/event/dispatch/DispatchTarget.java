/*
 * Holds one message receiver and the thread mode to deliver on, with the receiver kept either
 * strongly or through a weak reference. Instances come from a shared object pool whose reset
 * restores the default state before reuse.
 */
package event.dispatch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.ref.WeakReference;

import xmg.mobilebase.basekit.message.thread.ThreadMode;

import app.message.MessageReceiver;
import pool.ObjectPool;

/**
 * 事件分发回调对象
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DispatchTarget {
    public static final ThreadMode defaultMode = ThreadMode.MAIN_ORDERED;

    /**
     * Reset drops both receiver references and restores the weak flag and default mode, so a
     * reused target keeps nothing from its last use.
     */
    private static final ObjectPool<DispatchTarget> pool = new ObjectPool<DispatchTarget>() {
        @Override
        public void reset(DispatchTarget target) {
            target.listener = null;
            target.weakListener = null;
            target.mode = defaultMode;
            target.useWeakListener = true;
        }

        @Override
        public DispatchTarget create() {
            return new DispatchTarget();
        }
    };

    @Nullable
    private MessageReceiver listener;

    @Nullable
    private WeakReference<MessageReceiver> weakListener;

    private boolean useWeakListener = true;
    @NonNull
    private ThreadMode mode = defaultMode;

    DispatchTarget() {
    }

    /**
     * In weak mode this yields null when no reference is set or its receiver was collected;
     * otherwise it returns the strongly held listener.
     */
    @Nullable
    public MessageReceiver getListener() {
        if (useWeakListener) {
            if (weakListener != null) {
                return weakListener.get();
            }
        } else {
            return listener;
        }
        return null;
    }

    @NonNull
    public ThreadMode getMode() {
        return this.mode;
    }
}
