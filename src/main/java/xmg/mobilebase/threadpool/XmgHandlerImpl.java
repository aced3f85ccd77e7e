/*
 * Wraps an Android Handler so that each task or message sent through its post and send methods
 * carries a pooled MsgInfo record in the message data under the key "XmgHandlerImpl". The record
 * holds the business, the name, a per-business sequence number, the scheduled time, a priority
 * snapshot and an optional tag. The send methods build or extend a Message, attach the record, and
 * schedule it on the wrapped handler, which this class's createHandler variants build as a
 * ThreadTypeHandler. When the looper dispatches, ThreadTypeHandler reads the record back, reports
 * the task to ThreadUtils, times it into a TaskTrace for ThreadMonitor when needed, runs the
 * normal dispatch and recycles the record. BizThreadHandler reports the same way but uses a fixed
 * business and name instead of a per-message record.
 */
package xmg.mobilebase.threadpool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pool.ObjectPool;

public class XmgHandlerImpl extends HandlerWrapper {
    /**
     * Each constructor stores the same business it passes to the superclass, and the instance
     * message builders read it from here.
     */
    @NonNull
    private final ThreadBiz biz;

    /**
     * Per-message metadata. Items come from the shared pool through obtain, and ThreadTypeHandler
     * recycles them after dispatch.
     */
    public static class MsgInfo extends ObjectPool.PoolableItem implements Parcelable {

        public static final Creator<MsgInfo> CREATOR = new Creator<MsgInfo>() {
            @NonNull
            @Override
            public MsgInfo createFromParcel(@NonNull Parcel in) {
                return new MsgInfo(in);
            }

            @NonNull
            @Override
            public MsgInfo[] newArray(int size) {
                return new MsgInfo[size];
            }
        };
        /**
         * One pool is shared by every MsgInfo, and 10 is passed to ObjectPool as its min value.
         */
        private static MsgInfoPool pool = new MsgInfoPool(10);
        int bizSeq = 0;
        long startTime = 0L;
        byte priority = (byte) 0;
        @NonNull
        ThreadBiz biz;
        @NonNull
        String name;
        boolean urgent = false;
        @Nullable
        String tag;

        @NonNull
        private MsgInfo initialize(@NonNull ThreadBiz biz,
                                   @NonNull String name,
                                   long startTime,
                                   byte priority) {
            this.biz = biz;
            this.name = name;
            // Each obtain draws a new sequence number for this business from ThreadUtils, so a
            // reused pool item never keeps an old one.
            this.bizSeq = ThreadUtils.nextBizId(biz);
            this.startTime = startTime;
            this.priority = priority;
            return this;
        }

        @Override
        protected void reset() {
            this.biz = null;
            this.name = null;
            this.tag = null;
            this.urgent = false;
            this.bizSeq = 0;
            this.startTime = 0L;
            this.priority = (byte) 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // The write order must match the Parcel constructor exactly: biz ordinal, name, tag,
            // urgent as 1 or 0, bizSeq, startTime, priority. The ordinal is read back through
            // ThreadBiz.values(), so both sides depend on the same enum order.
            dest.writeInt(this.biz.ordinal());
            dest.writeString(this.name);
            dest.writeString(this.tag);
            dest.writeInt(this.urgent ? 1 : 0);
            dest.writeInt(this.bizSeq);
            dest.writeLong(this.startTime);
            dest.writeByte(this.priority);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The setters return this so they can chain after obtain, as the message builders do.
         */
        @NonNull
        MsgInfo setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        @NonNull
        MsgInfo setTag(@Nullable String tag) {
            this.tag = tag;
            return this;
        }

        private static class MsgInfoPool extends ObjectPool<MsgInfo> {

            MsgInfoPool(int min) {
                super(min);
            }

            @Override
            @NonNull
            protected MsgInfo create() {
                return new MsgInfo();
            }
        }


        /**
         * Private, so new instances come only from the pool's create or from a Parcel.
         */
        private MsgInfo() {
        }

        protected MsgInfo(@NonNull Parcel dest) {
            int biz = dest.readInt();
            // An ordinal of 3, for example, maps back to ThreadBiz.values()[3], and an ordinal
            // outside the enum range throws.
            this.biz = ThreadBiz.values()[biz];
            this.name = dest.readString();
            this.tag = dest.readString();
            // Reads back the 1 or 0 written for urgent: any nonzero value gives true.
            this.urgent = dest.readInt() != 0;
            this.bizSeq = dest.readInt();
            this.startTime = dest.readLong();
            this.priority = dest.readByte();
        }


        @Override
        @NonNull
        protected ObjectPool getPool() {
            return pool;
        }

        /**
         * Takes a pooled item and fills the core fields; callers then chain setUrgent or setTag as
         * needed.
         */
        static MsgInfo obtain(@NonNull ThreadBiz biz, @NonNull String name, long startTime, byte priority) {
            return pool.obtain().initialize(biz, name, startTime, priority);
        }
    }

    /**
     * Sorts its looper's thread into a type once, at construction, and instruments each dispatch
     * of a message that carries a MsgInfo.
     */
    static class ThreadTypeHandler extends Handler {
        @NonNull
        private final ThreadType type;
        private final boolean async;
        @NonNull
        private Long threadId;

        public ThreadTypeHandler(@NonNull Looper looper) {
            this(looper, null);
        }

        public ThreadTypeHandler(@NonNull Looper looper, boolean async) {
            this(looper, null, async, null);
        }

        public ThreadTypeHandler(@NonNull Looper looper, @Nullable Callback callback) {
            this(looper, callback, false, null);
        }

        public ThreadTypeHandler(@NonNull Looper looper, @Nullable Callback callback, boolean async, @Nullable ThreadOptions options) {
            super(looper, callback);
            // The main looper gives MainThread, and a thread named with the Reserved short name
            // plus "#HT" gives WorkerHandlerThread. Every other thread keeps BizHandlerThread.
            ThreadType type = ThreadType.BizHandlerThread;

            // Any exception while inspecting the thread is swallowed, which leaves the
            // BizHandlerThread default in place.
            try {
                if (Looper.getMainLooper() == looper) {
                    type = ThreadType.MainThread;
                } else if (looper.getThread().getName().equals(ThreadBiz.Reserved.getShortName() + "#HT")) {
                    type = ThreadType.WorkerHandlerThread;
                }
            } catch (Throwable errIgnored) {
            }

            this.type = type;
            this.async = async;
            // The thread id is captured once here and passed to ThreadUtils on every dispatch.
            this.threadId = looper.getThread().getId();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            long dispatchStart = SystemClock.uptimeMillis();
            // A message without a MsgInfo under the key takes the plain path, with no reporting
            // and nothing to recycle.
            MsgInfo info = msg.getData().getParcelable("XmgHandlerImpl");
            if (info == null) {
                super.dispatchMessage(msg);
            } else {
                // The task is reported before it runs, using the name and tag recorded when it was
                // sent.
                ThreadUtils.postTask(this.threadId, info.name, info.tag);
                ThreadBiz biz = info.biz;
                String name = info.name;
                TaskTrace trace = null;

                // Timing is collected only for thread types that ThreadMonitor limits. The trace
                // copies the send-time startTime as submitElapsed and the priority snapshot as
                // flags.
                if (ThreadMonitor.isTypeLimited(this.type)) {
                    trace = new TaskTrace(biz, name, this.type);
                    trace.cancelled = true;
                    trace.tag = info.tag;
                    trace.submitElapsed = info.startTime;
                    trace.flags = info.priority;
                    trace.markStart();
                }

                // markEnd follows the real dispatch, so the trace covers only the handler's own
                // work.
                super.dispatchMessage(msg);
                if (trace != null) {
                    trace.markEnd();
                    ThreadMonitor.getInstance().track(trace);
                }

                // The record goes back to the pool only after every field above has been read,
                // because the pooled item can then be reused.
                info.recycle();
            }
        }
    }

    /**
     * Every message is reported and traced under the handler's fixed business and name, whether or
     * not it carries a MsgInfo, and no record is ever read or recycled here.
     */
    static class BizThreadHandler extends Handler {
        @NonNull
        private final ThreadBiz biz;
        @NonNull
        private final String name;
        @NonNull
        private final ThreadType type;
        @NonNull
        private final Long threadId;

        BizThreadHandler(@NonNull ThreadBiz biz,
                         @NonNull Looper looper,
                         @NonNull String name) {
            this(biz, looper, name, null, false, null);
        }

        BizThreadHandler(@NonNull ThreadBiz biz,
                         @NonNull Looper looper,
                         @NonNull String name,
                         @Nullable Callback callback,
                         boolean async,
                         @Nullable ThreadOptions options) {
            super(looper, callback);
            this.biz = biz;
            this.name = name;
            ThreadType type = ThreadType.BizHandlerThread;

            try {
                if (Looper.getMainLooper() == looper) {
                    type = ThreadType.MainThread;
                } else if (looper.getThread().getName().equals(ThreadBiz.Reserved.getShortName() + "#HT")) {
                    type = ThreadType.WorkerHandlerThread;
                }
            } catch (Throwable errIgnored) {
            }

            this.type = type;
            this.threadId = looper.getThread().getId();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // Reports with the handler's own name and a null tag.
            ThreadUtils.postTask(this.threadId, this.name, null);
            TaskTrace trace = null;

            if (ThreadMonitor.isTypeLimited(this.type)) {
                trace = new TaskTrace(this.biz, this.name, this.type);
                trace.cancelled = true;
                trace.markStart();
            }

            super.dispatchMessage(msg);
            if (trace != null) {
                trace.markEnd();
                ThreadMonitor.getInstance().track(trace);
            }
        }
    }

    /**
     * Static form of buildTaskMessage that takes any Handler and an explicit business instead of
     * this instance's fields.
     */
    @NonNull
    static Message buildHandlerMessage(@NonNull Handler handler,
                                       @NonNull ThreadBiz biz,
                                       @NonNull String name,
                                       @NonNull Runnable runnable,
                                       long startTime) {
        Message message = Message.obtain(handler, runnable);
        // urgent comes from ThreadUtils.isTrackedTask and the tag from ThreadUtils.getTaskName,
        // both applied to the runnable. The priority is whatever ThreadPoolConfig.state holds at
        // build time.
        message.getData().putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(biz, name, startTime, ThreadPoolConfig.state).setUrgent(ThreadUtils.isTrackedTask(runnable)).setTag(ThreadUtils.getTaskName(runnable)));
        return message;
    }

    @NonNull
    private Message buildTaskMessage(@NonNull String name, @NonNull Runnable runnable, long startTime) {
        Message message = Message.obtain(handler, runnable);
        // Built the same way as buildHandlerMessage, but uses this wrapper's handler and business.
        message.getData().putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(biz, name, startTime, ThreadPoolConfig.state).setUrgent(ThreadUtils.isTrackedTask(runnable)).setTag(ThreadUtils.getTaskName(runnable)));

        return message;
    }

    @NonNull
    private Message buildNamedTaskMessage(@NonNull String name, @NonNull String tag, @NonNull Runnable runnable, long startTime) {
        Message message = Message.obtain(handler, runnable);
        // The tag is the one the caller supplies rather than one derived from the runnable; urgent
        // is still derived.
        message.getData().putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(biz, name, startTime, ThreadPoolConfig.state).setUrgent(ThreadUtils.isTrackedTask(runnable)).setTag(tag));

        return message;
    }

    @NonNull
    private Message buildIdMessage(@NonNull String name, int what, long startTime) {
        // With no runnable to inspect, urgent stays false and the tag stays null, as left by a
        // fresh or reset item.
        Message message = Message.obtain(handler, what);
        message.getData().putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(biz, name, startTime, ThreadPoolConfig.state));

        return message;
    }

    @NonNull
    private Message buildNamedIdMessage(@NonNull String name, @NonNull String tag, int what, long startTime) {
        // Same as buildIdMessage, except the caller's tag is set.
        Message message = Message.obtain(handler, what);
        message.getData().putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(biz, name, startTime, ThreadPoolConfig.state)
                        .setTag(tag));

        return message;
    }

    /**
     * Every constructor forwards to HandlerWrapper and then stores the business locally for the
     * message builders.
     */
    XmgHandlerImpl(@NonNull ThreadBiz biz, @NonNull Looper looper) {
        this(biz, looper, false);
    }

    XmgHandlerImpl(@NonNull ThreadBiz biz, @NonNull Looper looper, boolean async) {
        super(biz, looper, async);
        this.biz = biz;
    }

    XmgHandlerImpl(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull MessageHandler messageHandler) {
        this(biz, looper, messageHandler, false);
    }

    public XmgHandlerImpl(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull MessageHandler messageHandler, boolean async) {
        super(biz, looper, messageHandler, async);
        this.biz = biz;
    }

    XmgHandlerImpl(@NonNull ThreadBiz biz, @NonNull Looper looper, @Nullable Handler.Callback callback, boolean async, @Nullable ThreadOptions options) {
        super(biz, looper, callback, async, options);
        this.biz = biz;
    }

    /**
     * Building a ThreadTypeHandler means dispatched messages have their MsgInfo read back,
     * reported and recycled.
     */
    @Override
    @NonNull
    Handler createHandler(@NonNull Looper looper, @Nullable Handler.Callback callback, boolean async, @Nullable ThreadOptions options) {
        return new ThreadTypeHandler(looper, callback, async, options);
    }

    @Override
    @NonNull
    Handler createSimpleHandler(@NonNull Looper looper, boolean async) {
        return new ThreadTypeHandler(looper, async);
    }

    @Override
    public boolean post(@NonNull String name, @NonNull Runnable r) {
        // startTime is both the recorded time and the due time passed to sendMessageAtTime, so the
        // record matches the schedule exactly.
        long startTime = SystemClock.uptimeMillis();
        return this.handler.sendMessageAtTime(this.buildTaskMessage(name, r, startTime), startTime);
    }

    @Override
    public boolean postNamed(@NonNull String name, @NonNull String tag, @NonNull Runnable r) {
        long startTime = SystemClock.uptimeMillis();
        return this.handler.sendMessageAtTime(this.buildNamedTaskMessage(name, tag, r, startTime), startTime);
    }

    @Override
    public boolean postDelayed(@NonNull String name, @NonNull Runnable r, long delayMillis) {
        // With uptime 1000 and a delay of 500, startTime is 1500: the message is due at 1500 and
        // the record also says 1500.
        long startTime = SystemClock.uptimeMillis() + delayMillis;
        return this.handler.sendMessageAtTime(this.buildTaskMessage(name, r, startTime), startTime);
    }

    @Override
    public void removeCallback(@NonNull Runnable r) {
        // The remove methods delegate straight to the wrapped handler.
        this.handler.removeCallbacks(r);
    }

    @Override
    public void removeCallbacksAndMessages(@Nullable Object token) {
        this.handler.removeCallbacksAndMessages(token);
    }

    @Override
    public void removeMessages(int what) {
        this.handler.removeMessages(what);
    }

    @Override
    public boolean sendEmptyMessage(@NonNull String name, final int what) {
        // Same timing as post, but the message carries a what code instead of a runnable.
        long startTime = SystemClock.uptimeMillis();
        return this.handler.sendMessageAtTime(this.buildIdMessage(name, what, startTime), startTime);
    }

    @Override
    public boolean sendNamedEmptyMessage(@NonNull String name, @NonNull String tag, final int what) {
        long startTime = SystemClock.uptimeMillis();
        return this.handler.sendMessageAtTime(this.buildNamedIdMessage(name, tag, what, startTime), startTime);
    }

    @Override
    public boolean sendDelayedEmptyMessage(@NonNull String name, final int what, long delayMillis) {
        // Same arithmetic as postDelayed: the record and the schedule share one startTime.
        long startTime = SystemClock.uptimeMillis() + delayMillis;
        return this.handler.sendMessageAtTime(this.buildIdMessage(name, what, startTime), startTime);
    }

    @Override
    public boolean sendMessage(@NonNull String name, final @NonNull Message message) {
        // Adds a record to the caller's own message bundle, replacing any value already stored
        // under the same key. Urgent and tag are not set, because no runnable is inspected.
        Bundle b = message.getData();
        long startTime = SystemClock.uptimeMillis();
        b.putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(this.biz, name, startTime, ThreadPoolConfig.state));
        return this.handler.sendMessageAtTime(message, startTime);
    }

    @Override
    public boolean sendDelayedMessage(@NonNull String name, final @NonNull Message message, long delayMillis) {
        Bundle b = message.getData();
        // startTime comes from its own uptime read, while sendMessageDelayed adds delayMillis to a
        // later read, so the recorded time and the due time can differ slightly.
        long startTime = SystemClock.uptimeMillis() + delayMillis;
        b.putParcelable("XmgHandlerImpl",
                MsgInfo.obtain(this.biz, name, startTime, ThreadPoolConfig.state));
        return this.handler.sendMessageDelayed(message, delayMillis);
    }
}
