/*
 * Builds a Releasable AI session in stages. initModel starts the task with a fresh AiPreloadTask,
 * validates the request, and then preloads. SessionCallback continues the chain and eventually
 * calls finish. When the run used the cache (skipCache false), finish also saves the response
 * status through AiReporter before delivering it. dispose releases the preload task before
 * cancelling.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import almighty.ai.Releasable;

import java.util.List;

import log.Logger;

import report.AiReporter;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;

import xmg.mobilebase.almighty.ai.AiRequest;

import almighty.host.AlmightyHost;

public class AlmightyAiInitTask extends AlmightyAiDisposableTask<AlmightyCompleteCallback<AlmightyAiResponse<Releasable>>> {

    @Nullable
    private AiPreloadTask initializer;
    /**
     * Set to !skipCache on each initModel call, so a downgrade retry, which passes skipCache
     * false, turns on saving.
     */
    private boolean cacheResult = false;

    @NonNull
    final AlmightyAiResponse<Releasable> createAiSession( @NonNull final Context context, @NonNull AiRequest request) {
        AlmightyHost host = AlmightyInstance.getInstance();
        if (host == null) {
            return AlmightyAiResponse.ofCode(AlmightyAiCode.PLUGIN_AI_NOT_START);
        }

        AlmightyAiResponse<Releasable> session = AlmightyAiModelManager.createSession(host, context, request);
        if (session.getData() == null) {
            Logger.error("Almighty.AlmightyAiInitTask", "createSession, failed:%s, %s", taskId, session.getStatus().toString());
        } else {
            Logger.info("Almighty.AlmightyAiInitTask", "createSession, success, %s", taskId);
        }
        return session;
    }

    @Override
    public synchronized void dispose() {
        if (initializer != null) {
            initializer.dispose();
            initializer = null;
        }

        super.dispose();
    }

    /**
     * Each call replaces the preload task reference, and that field is what dispose releases.
     */
    protected synchronized void startInit(@Nullable AlmightyCompleteCallback<AlmightyAiResponse<Releasable>> callback) {
        super.start(callback);
        initializer = new AiPreloadTask();
    }

    @Override
    protected synchronized <Result> void finish(@Nullable String id, @NonNull final Result result, final @Nullable AlmightyCallback<Result> callback) {
        if (isRunning() && cacheResult) {
            if (id != null && result instanceof AlmightyAiResponse) {
                AiReporter.saveResult(id, ((AlmightyAiResponse)result).getStatus());
            }
        }

        super.finish(id, result, callback);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return "Almighty.AlmightyAiInitTask";
    }

    @WorkerThread
    public void initModel(@NonNull Context context, @NonNull final AiRequest request, final boolean skipCache,
                          @Nullable final List<String> soList, @NonNull final AiReporter.Record record,
                          @NonNull final AlmightyCompleteCallback<AlmightyAiResponse<Releasable>> completeCallback) {
        startInit(completeCallback);
        AiPreloadTask initializer = this.initializer;
        // A local copy is read because a concurrent dispose may null the field once startInit has
        // released the lock.
        if (initializer == null) {
            return;
        }

        cacheResult = !skipCache;

        // The application context is used for validation and preload, while the original context
        // is kept for retries.
        final Context initContext = getAppContext(context);

        AlmightyAiStatus validateStatus = checkParams(initContext, request);
        if (validateStatus.code != AlmightyAiCode.SUCCESS) {
            // taskId was set by checkParams just above, so failures are logged and finished under
            // the resolved id.
            finish(taskId, AlmightyAiResponse.ofStatus(validateStatus), getCallback());
            return;
        }

        final String id = request.getModelId();
        Logger.info("Almighty.AlmightyAiInitTask", "init begin, id:%s, minVersion:%d, soList:%s", id, request.getMinVersion(), soList == null ? "" : soList.toString());

        // SessionCallback receives both contexts, the list and the callback so that it can rerun
        // initModel unchanged.
        initializer.preload(initContext, request, soList, true, record,
                new SessionCallback(this, initContext, request, id, record, skipCache, context, soList, completeCallback));
    }

}
