package xmg.mobilebase.ai.interfaces.service.ai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import callback.Callback;

import input.AiInput;

import java.util.List;

import output.AiOutput;

import result.AiResult;
import result.AiTaskResult;

import xmg.mobilebase.ai.interfaces.service.IAiService;

/**
 * IAiService extends Parcelable, so every implementation must also supply parcel support.
 */
public interface AiService extends IAiService {

    /**
     * 解析模型key 生成模型路径
     * @param modelKey 模型key
     * @return model path
     */
    @WorkerThread
    @Nullable
    String resolveModelPath(@NonNull String modelKey);

    /**
     * 执行ai 任务
     * @param context  上下文
     * @param task    任务
     * @param keys    模型key
     * @param callback 回调结果
     * @return 任务句柄
     */
    @WorkerThread
    @Nullable
    RequestHandle runTask(@NonNull Context context, @NonNull AiInput task, @Nullable List<String> keys, @NonNull Callback<AiResult<AiOutput>> callback);

    /**
     * 执行ai 任务
     * @param context 上下文
     * @param task   任务
     * @param keys   模型key
     * @return 结果
     */
    @WorkerThread
    @NonNull
    AiTaskResult runTaskSync(@NonNull Context context, @NonNull AiInput task, @Nullable List<String> keys);

    /**
     * ai 运行时句柄
     */
    interface RequestHandle {
        /**
         * runTask may return null instead of a handle, so callers check for null before calling
         * dispose or isDone.
         */
        void dispose();

        boolean isDone();
    }
}
