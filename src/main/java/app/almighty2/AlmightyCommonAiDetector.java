/*
 * Wraps an AI service session behind the AiDetector interface. initializeAsync queues the caller's
 * callback, lets one session-creation task per model run on the Almighty thread pool, and sends
 * its outcome to every caller that is waiting. initialize only asks the service to create a
 * session and passes on the status. detect and classifyImage run inputs through the stored
 * session, and they return ConverterRegistry.DEFAULT when there is none. The session and task
 * fields are guarded by the detector's own monitor, while pendingCallbacks and initialized are
 * guarded by the set's monitor; release disposes the tasks and closes the session on a pool
 * thread.
 */
package app.almighty2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import almighty.ai.AiDetector;
import almighty.ai.Releasable;
import almighty.module.ServiceRegistry;
import almighty.util.StringUtils;
import almighty.util.TimeUtils2;

import app.entry.EntrySource;
import app.codec2.ConverterRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import log.Logger;
import app.report.AiReporter;
import xmg.mobilebase.almighty.ai.AiRequest;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiDisposableTask;
import xmg.mobilebase.almighty.ai.session.AlmightySession;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class AlmightyCommonAiDetector extends AiDetector {

    private static final int[] gpuDevices = new int[]{AiModelConfig.Device.GPU.value};
    /**
     * Runs submitted work on the Almighty pool while holding this detector's monitor, so that work
     * cannot overlap classifyImage, session replacement or destroyInternal.
     */
    protected final DetectorExecutor executor;
    /**
     * Model name of the init now in flight; it is written under the pendingCallbacks lock and read
     * by destroyInternal for its reports.
     */
    protected volatile String currentModelName;
    /**
     * Callers waiting on the current init, guarded by the set's own monitor together with
     * initialized; dispatchResult and destroyInternal empty it.
     */
    protected final Set<AlmightyCompleteCallback<AlmightyAiStatus>> pendingCallbacks;
    protected volatile AlmightySession session;
    /**
     * True only while an init is in flight, not after it has succeeded: initInternal sets it, and
     * dispatchResult and destroyInternal clear it.
     */
    protected volatile boolean initialized;
    /**
     * Service task handles, which destroyInternal disposes and nulls under the detector's monitor.
     */
    protected volatile AlmightyAiService.AiTask initTask;
    protected volatile AlmightyAiService.AiTask createTask;
    protected volatile AlmightyAiService.AiTask workTask;

    /**
     * Starts with no session and no waiting callers; the executor is an inner instance bound to
     * this detector's monitor.
     */
    public AlmightyCommonAiDetector(@NonNull Callable<Boolean> diffAiModelCallback) {
        this.pendingCallbacks = new HashSet<>();
        this.executor = new DetectorExecutor();
    }

    /**
     * Switches to the app context and moves the whole init onto the Almighty pool, so the caller
     * never blocks on the service lookup or on session creation.
     */
    private void initAsync(@NonNull final Context context, @NonNull final AiRequest request, @NonNull final AlmightyCompleteCallback<AlmightyAiStatus> callback) {
        Context appContext = AlmightyAiDisposableTask.getAppContext(context);
        ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiInit", () -> initInternal(request, callback, appContext));
    }

    /**
     * Tears down in two locked phases. Under the detector monitor it disposes each task and closes
     * the session. Under pendingCallbacks it then drops the waiting callers without calling them
     * and clears initialized, so that a later init can start.
     */
    private void destroyInternal() {
        synchronized (this) {
            if (initTask != null) {
                // isDone is read before dispose, so the report with code 2 fires only for a task
                // that was still running when it was disposed.
                final boolean isDone = initTask.isDone();
                initTask.dispose();
                initTask = null;
                if (!isDone) {
                    AiReporter.report(2, currentModelName, null, 0);
                }
            }
            if (createTask != null) {
                final boolean isDone = createTask.isDone();
                createTask.dispose();
                createTask = null;
                if (!isDone) {
                    AiReporter.report(5, currentModelName, null, 0);
                }
            }
            if (workTask != null) {
                workTask.dispose();
                workTask = null;
            }
            if (session != null) {
                // The timing covers only session.close(), and the elapsed milliseconds go into the
                // report with code 6.
                double start = TimeUtils2.nowMillis();
                session.close();
                session = null;
                Logger.info("Almighty.AlmightyCommonAiDetector", "destroy");
                float time = (float) (TimeUtils2.nowMillis() - start);
                AiReporter.report(6, currentModelName, null, time);
            }
        }
        synchronized (pendingCallbacks) {
            pendingCallbacks.clear();
            initialized = false;
        }
    }

    private void detectInternal(final ServiceRegistry request, final AlmightyCallback<EntrySource> callback) {
        EntrySource result;
        try {
            // Any throwable from classifyImage turns into DEFAULT, so the callback is called
            // exactly once either way.
            result = classifyImage(request);
        } catch (Throwable t) {
            Logger.errorWithCause("Almighty.AlmightyCommonAiDetector", "detect", t);
            result = ConverterRegistry.DEFAULT;
        }
        // The callback runs on the same pool thread that ran detectInternal and is not posted
        // again.
        callback.callback(result);
    }

    /**
     * Leaves pendingCallbacks and initialized untouched. If the stored session already serves the
     * requested model, it answers SUCCESS. Otherwise it asks the service to create a session and
     * forwards only the returned status, and the session is never stored here. Each outcome goes
     * through postCallback, so the callback runs as a separate pool task.
     */
    private void getStatusInternal(final AiRequest request, final AlmightyCallback<AlmightyAiStatus> callback, final Context context) {
        synchronized (this) {
            if (session != null && StringUtils.equals(request.getModelName(), session.getModelId())) {
                Logger.warn("Almighty.AlmightyCommonAiDetector", "getStatus, already init");
                postCallback(callback, new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
                return;
            }
        }
        AlmightyAiService service = AlmightyInstance.getService(context, AlmightyAiService.class);
        if (service == null) {
            Logger.warn("Almighty.AlmightyCommonAiDetector", "initAndWait, ai service is null");
            postCallback(callback, new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
        } else {
            AlmightyAiStatus status = service.createSession(context, request, request.getParams());
            postCallback(callback, status);
        }
    }

    /**
     * Merges concurrent inits. The first caller claims the slot by setting initialized. Later
     * callers for the same model only queue their callback. A caller for a different model is
     * removed and gets PARAM_ERROR. For example, if A and then B ask for model m while it is
     * loading, both are queued and one dispatchResult posts the same status to each of them.
     */
    private void initInternal(final AiRequest request, final AlmightyCompleteCallback<AlmightyAiStatus> callback, final Context context) {
        // Reported on every entry, before the duplicate check, so rejected and merged calls are
        // counted too.
        AiReporter.report(0, request.getModelName(), null, 0);
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
            if (initialized) {
                if (!StringUtils.equals(currentModelName, request.getModelName())) {
                    // Removed before posting, so the rejected caller is not also reached by the
                    // later dispatchResult of the init that is running.
                    pendingCallbacks.remove(callback);
                    final String message = String.format("%s is init, can't init %s at same time!", currentModelName, request.getModelName());
                    Logger.warn("Almighty.AlmightyCommonAiDetector", message);
                    ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, message));
                        }
                    });
                }
                // Same model: the callback stays queued and is answered by the dispatchResult of
                // the init in flight.
                return;
            }
            currentModelName = request.getModelName();
            initialized = true;
        }

        synchronized (this) {
            // Checked after the slot is claimed; dispatchResult then frees the slot and answers
            // every queued caller with SUCCESS.
            if (session != null && StringUtils.equals(request.getModelName(), session.getModelId())) {
                Logger.warn("Almighty.AlmightyCommonAiDetector", "initAndWait, already init");
                dispatchResult(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
                return;
            }
        }
        AlmightyAiService service = AlmightyInstance.getService(context, AlmightyAiService.class);
        if (service == null) {
            Logger.warn("Almighty.AlmightyCommonAiDetector", "initAndWait, ai service is null");
            dispatchResult(new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
        } else {
            currentModelName = request.getModelName();
            // The handle is kept so that destroyInternal can dispose the task and tell whether it
            // had finished.
            initTask = service.runAsync(context, request, request.getParams(), new AlmightyCompleteCallback<AlmightyAiResponse<Releasable>>() {
                @Override
                public void callback(@Nullable AlmightyAiResponse<Releasable> result) {
                    if (result == null) {
                        Logger.warn("Almighty.AlmightyCommonAiDetector", "init, createAiSession, result is null");
                        dispatchResult(new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR));
                    } else {
                        Releasable session = result.getData();
                        // A payload that is not a session is not stored, but onInitialized and
                        // dispatchResult still run with the service's status.
                        if (session instanceof AlmightySession) {
                            synchronized (AlmightyCommonAiDetector.this) {
                                AlmightySession old = AlmightyCommonAiDetector.this.session;
                                // The previous session is closed only when it is a different
                                // object, so storing the same instance again does not close it.
                                if (old != null && old != session) {
                                    old.close();
                                }
                                AlmightyCommonAiDetector.this.session = (AlmightySession) session;
                            }
                        }
                        // The subclass hook runs after the new session is stored and before any
                        // waiter's callback is posted.
                        onInitialized();
                        dispatchResult(result.getStatus());
                    }
                }

                @Override
                public void onComplete() {
                    // Posts onComplete to each caller still queued; unlike dispatchResult, it
                    // neither empties the set nor resets initialized.
                    notifyInitFailed();
                }
            });
        }
    }

    @Override
    @Nullable
    public AlmightyAiJni getAiJni() {
        // Reads the volatile field once, so a concurrent destroy cannot null it between the check
        // and getJni.
        AlmightySession s = session;
        return s == null ? null : s.getJni();
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull AiRequest request, @Nullable AlmightyCallback<AlmightyAiStatus> callback) {
        // Runs getStatusInternal on the pool with the app context. The wrapper passes the status
        // to the optional callback and then reports the model name with the numeric status code.
        final Context appContext = context.getApplicationContext();
        final AlmightyCallback<AlmightyAiStatus> reportCb = new AlmightyCallback<AlmightyAiStatus>() {
            @Override
            public void callback(@NonNull AlmightyAiStatus status) {
                if (callback != null) {
                    callback.callback(status);
                }
                // aiReporter
                AiReporter.reportStatus(request.getModelName(), status.code.getValue());
            }
        };
        ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiGetStatus",
                () -> getStatusInternal(request, reportCb, appContext));
    }

    @Override
    public void initializeAsync(@NonNull Context context, @NonNull AiRequest request,
                                @NonNull AlmightyCompleteCallback<AlmightyAiStatus> callback) {
        // The start time is taken on the caller's thread, so the reported time includes the wait
        // on the pool and any wait behind an init of the same model that is already running.
        final double start = TimeUtils2.nowMillis();
        initAsync(context, request, new AlmightyCompleteCallback<AlmightyAiStatus>() {
            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void callback(@NonNull AlmightyAiStatus result) {
                final float time = (float) (TimeUtils2.nowMillis() - start);
                if (callback != null) {
                    callback.callback(result);
                }
                AiReporter.report(1, request.getModelName(), result, time);
            }
        });
    }


    /**
     * Hook for subclasses, called on the thread that delivers the service result; it does nothing
     * here.
     */
    protected void onInitialized() {

    }

    /**
     * Posts the status to each queued caller as its own pool task, then empties the set and clears
     * initialized, so the next initInternal starts a new init. Iterating and clearing happen under
     * one lock, so a caller that arrives at the same time is either answered here or starts afresh
     * after the clear.
     */
    protected void dispatchResult(@NonNull AlmightyAiStatus status) {
        synchronized (pendingCallbacks) {
            for (AlmightyCallback<AlmightyAiStatus> callback2 : pendingCallbacks) {
                postCallback(callback2, status);
            }
            pendingCallbacks.clear();
            initialized = false;
        }
    }

    protected void notifyInitFailed() {
        synchronized (pendingCallbacks) {
            for (AlmightyCompleteCallback<AlmightyAiStatus> callback : pendingCallbacks) {
                postCallbackAction(callback);
            }
        }
    }

    @WorkerThread
    @NonNull
    public synchronized EntrySource classifyImage(@NonNull ServiceRegistry request) {
        if (session == null) {
            Logger.debug("Almighty.AlmightyCommonAiDetector", "classifyImage, session is null");
            return ConverterRegistry.DEFAULT;
        }
        return session.run(request);
    }

    /**
     * postCallback's signature ties data to the callback's type argument, and this cast relies on
     * that.
     */
    private static void invokeCallback(AlmightyCallback<?> callback, Object data) {
        ((AlmightyCallback<Object>) callback).callback(data);
    }

    @Override
    public void release() {
        // Teardown is asynchronous: release returns before the session is closed.
        ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiDestroy", () -> destroyInternal());
    }

    @Override
    public void detect(@NonNull ServiceRegistry request, @NonNull AlmightyCallback<EntrySource> callback) {
        // Hands detectInternal to ThreadPool.runTask; the result arrives only through the
        // callback.
        ThreadPool.getInstance().runTask(ThreadBiz.Almighty, "Almighty#AiRun",
                () -> detectInternal(request, callback));
    }

    @Override
    public @NonNull
    ExecutorService getExecutor() {
        return executor;
    }

    protected <T> void postCallbackAction(@Nullable final AlmightyCompleteCallback<T> callback) {
        if (callback != null) {
            // A null callback is skipped; otherwise onComplete runs as a separate pool task,
            // outside any lock held here.
            ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", callback::onComplete);
        }
    }

    protected <T> void postCallback(@Nullable final AlmightyCallback<T> callback, @NonNull final T data) {
        if (callback != null) {
            // A null callback is skipped; otherwise the data is delivered in a separate pool task,
            // so callers never run inside the pendingCallbacks lock.
            ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", () -> invokeCallback(callback, data));
        }
    }

    /**
     * Adapts the Almighty pool to ExecutorService so that every task runs inside the detector's
     * monitor. Only execute and the three submit forms run work; the invokeAll and invokeAny forms
     * throw, and the lifecycle queries always report the executor as running.
     */
    private class DetectorExecutor implements ExecutorService {

        private void runLocked(Runnable runnable) {
            synchronized (AlmightyCommonAiDetector.this) {
                runnable.run();
            }
        }

        private Object callLocked(Callable callable) throws Exception {
            synchronized (AlmightyCommonAiDetector.this) {
                return callable.call();
            }
        }

        private void runSynced(Runnable runnable) {
            synchronized (AlmightyCommonAiDetector.this) {
                runnable.run();
            }
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
            throw (new RuntimeException("not implement"));
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks) {
            throw (new RuntimeException("not implement"));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            // Zero delay; the Future comes from the pool, and the callable runs under the detector
            // monitor.
            return ThreadPool.getInstance().submitCallable(ThreadBiz.Almighty, "Almighty#AiSubmit", () -> (T) callLocked(task), 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
            throw (new RuntimeException("not implement"));
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
            throw (new RuntimeException("not implement"));
        }

        @Override
        public <T> Future<T> submit(Runnable runnable, T result) {
            // Wraps the runnable so it takes the locked Callable path and yields the given result.
            return submit(() -> {
                runnable.run();
                return result;
            });
        }

        @Override
        public Future<?> submit(Runnable runnable) {
            // Uses scheduleTask with zero delay, which returns the Future this method has to give
            // back.
            return ThreadPool.getInstance().scheduleTask(ThreadBiz.Almighty, "Almighty#AiSubmit",
                    () -> runSynced(runnable), 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }

        @Override
        public void execute(Runnable command) {
            ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiExecute", () -> runLocked(command));
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public void shutdown() {

        }

        @Override
        public List<Runnable> shutdownNow() {
            return null;
        }
    }
}
