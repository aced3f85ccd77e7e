/*
 * AI service interface with two worker-thread entry points: createSession prepares a session for a
 * request and an optional model list and returns a status, and runAsync takes the same inputs plus
 * a completion callback. It also looks up a sub-component experiment by model name.
 */
package xmg.mobilebase.almighty.service.ai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

import almighty.ai.Releasable;

import xmg.mobilebase.almighty.ai.AiRequest;

import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.service.AlmightyService;

/**
 * AI的外部服务
 */
public interface AlmightyAiService extends AlmightyService {

    @NonNull
    @WorkerThread
    AlmightyAiStatus createSession(@NonNull Context context, @NonNull AiRequest request,
                                   @Nullable List<String> models);

    /**
     * A null return leaves the caller with no handle to poll or dispose.
     */
    @Nullable
    @WorkerThread
    AiTask runAsync(@NonNull Context context, @NonNull AiRequest request, @Nullable List<String> models,
                    @NonNull AlmightyCompleteCallback<AlmightyAiResponse<Releasable>> callback);

    @Nullable
    @WorkerThread
    String getSubComponentExperiment(@NonNull String modelName);

    /**
     * Handle returned by runAsync, used to poll for completion and to dispose the task.
     */
    interface AiTask {
        boolean isDone();

        void dispose();
    }
}
