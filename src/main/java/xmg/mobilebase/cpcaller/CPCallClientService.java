/*
 * Bound service on the called side of cross-process calls. onCreate registers the instance with
 * ServiceHolder and onDestroy clears it. onBind records each binding through CallTracer, using
 * ExtInfo built from the intent extras, and returns one shared CallStub binder. ResultCallback
 * wraps a ResultSender: it delivers a Parcelable result in a Bundle and notifies registered
 * ErrorListeners when delivery fails. When a ResultCallback is finalized, it schedules a
 * ReleaseTask that sends a release flag to the caller and drops the sender from
 * CallbackRefTracker.
 */
package xmg.mobilebase.cpcaller;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

import ipc.IpcInterface;
import ipc.ResultSender;
import report.ErrorListener;
import report.ExceptionReporter;
import report.ListenerRegistry;
import trace.CallTracer;
import trace.ExtInfo;
import ref.CallbackRefTracker;
import executor.TaskExecutor;
import log.Logger;

/**
 * 被调用端 Service
 * <p>
 * service on the called side
 */
public abstract class CPCallClientService extends Service {

    /**
     * Created once per service instance, so every onBind on this instance returns the same binder
     * object.
     */
    private final IpcInterface.IpcStub binder = new CallStub(this);

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceHolder holder = ServiceHolder.getInstance();
        holder.setService(this);

        Logger.info("CP.CSS", "onCreate, processName: %s", getProcessName());
    }

    @Override
    public void onDestroy() {
        // Clears the registration made in onCreate before the service is torn down.
        ServiceHolder.getInstance().setService(null);

        super.onDestroy();

        Logger.info("CP.CSS", "onDestroy, processName: %s", getProcessName());
    }


    /**
     * 进程名，用于日志和调用追踪
     *
     * @return 进程名字
     */
    public abstract String getProcessName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Intent.getExtras returns null when the intent carries no extras, and ExtInfo is then
        // built from null.
        Bundle extra = intent.getExtras();
        ExtInfo extInfo = new ExtInfo(extra);

        Logger.info("CP.CSS", "onBind with intent: %s and extInfo: %s", intent, extInfo);


        CallTracer.recordBind(getProcessName(), extInfo);

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Client details come from the client_* extras rather than from ExtInfo.
        Logger.info("CP.CSS", "onUnbind with intent: %s and extInfo: %s", intent, describeClientIntent(intent));

        return super.onUnbind(intent);
    }

    /**
     * Missing int and long extras read as 0, and missing strings concatenate as "null". An intent
     * with no extras gives "{process:null, pid:0, tid:0, time:0, hash:0, callClass:null}".
     */
    private static String describeClientIntent(@NonNull Intent intent) {
        return "{" +
                "process:" + intent.getStringExtra("client_process") +
                ", pid:" + intent.getIntExtra("client_pid", 0) +
                ", tid:" + intent.getLongExtra("client_tid", 0) +
                ", time:" + intent.getLongExtra("client_time", 0) +
                ", hash:" + intent.getIntExtra("client_hash", 0) +
                ", callClass:" + intent.getStringExtra("client_call_class") +
                "}";
    }

    /**
     * Result channel for one call: sendResult forwards results through the ResultSender, and
     * finalize triggers the release notice once this object becomes unreachable.
     */
    static class ResultCallback implements Callback2<Parcelable>, ListenerRegistry {
        CallInfo callInfo;
        ResultSender resultCallback;
        // 此处必须单独弄个 Runnable, 以免 ResultCallback 被 TaskExecutor 引用；
        // 注意：不要把 ReleaseTask 改成内部类（或其他引用 ResultCallback 的方式），否则
        // TaskExecutor 引用了 ResultCallback，导致 ResultCallback 可能永远也不会进入 finalize
        ReleaseTask releaseTask;

        final List<ErrorListener> listeners = new LinkedList<>();

        public ResultCallback(@NonNull CallInfo info, @Nullable ResultSender cb) {
            callInfo = info;
            resultCallback = cb;

            // With a null sender there is no ReleaseTask and nothing is tracked, so sendResult and
            // finalize both do nothing.
            if (resultCallback != null) {
                releaseTask = new ReleaseTask(callInfo, resultCallback);

                CallbackRefTracker.add(resultCallback);
            }
        }

        @Override
        public void addListener(@NonNull ErrorListener listener) {
            // Null is ignored even though the parameter is marked @NonNull.
            if (listener == null) return;

            synchronized (listeners) {
                // Duplicates are skipped by equals, so a listener added twice is notified once.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        @Override
        public void removeListener(@NonNull ErrorListener listener) {
            if (listener == null) return;

            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public void sendResult(@Nullable Parcelable r) {
            if (resultCallback == null) {
                return;
            }

            try {
                Bundle data = new Bundle();
                // The result travels under key "rc_rd" and may be null.
                data.putParcelable("rc_rd", r);
                resultCallback.send(data);
            } catch (Exception e) {
                // 回调失败时通知所有监听者并上报
                Logger.error("CP.CCP", "catch exception onCallback, callInfo: %s, stack: %s", callInfo, Log.getStackTraceString(e));

                // Listeners are copied under the lock and invoked outside it, so a listener may
                // add or remove listeners during onError without a
                // ConcurrentModificationException.
                List<ErrorListener> listenerList = new LinkedList<>();
                synchronized (listeners) {
                    if (!listeners.isEmpty()) {
                        listenerList.addAll(listeners);
                    }
                }

                for (ErrorListener listener : listenerList) {
                    listener.onError(e);
                }


                // The failure is reported after the listeners run and is not rethrown to the
                // caller of sendResult.
                ExceptionReporter.report("CP.CCP", "onCallback exception", e, callInfo.metrics);

            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (resultCallback != null) {
                    // The send is deferred to TaskExecutor instead of running on the finalizer
                    // thread. The task holds only CallInfo and the sender, so scheduling it keeps
                    // this object unreferenced.
                    TaskExecutor.schedule(releaseTask);
                }
            } finally {
                super.finalize();

            }
        }

        private static class ReleaseTask implements Runnable {
            CallInfo callInfo;
            ResultSender callback;

            /**
             * One static Bundle with "c_rr" set to true is shared by every release notice.
             */
            private static final Bundle releaseExtras = new Bundle();

            static {
                releaseExtras.putBoolean("c_rr", true);
            }

            ReleaseTask(CallInfo info, ResultSender cb) {
                callInfo = info;
                callback = cb;
            }

            @Override
            public void run() {
                try {
                    callback.send(releaseExtras);
                } catch (Exception e) {
                    // DeadObjectException means the remote process is gone, so only the message is
                    // logged, without a stack trace.
                    if (e instanceof DeadObjectException) {
                        Logger.error("CP.CCP", "notify release ref error, hosting process no longer exists, %s, %s", callInfo, e);
                    } else {
                        Logger.error("CP.CCP", "notify release ref error, %s, %s", callInfo, Log.getStackTraceString(e));
                    }


                    // 不把该错误反馈给 ErrorListener
                    ExceptionReporter.report("CP.CCP", "Notify release callback ref error", e, callInfo.metrics);
                } finally {
                    // Runs whether or not the send succeeded, so the tracker entry added in the
                    // ResultCallback constructor is always removed.
                    CallbackRefTracker.remove(callback);
                    callback = null;
                }
            }

        }
    }

}
