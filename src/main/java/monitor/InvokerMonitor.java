package monitor;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import cc.suitalk.ipcinvoker.InvokeTaskInfo;

/**
 * Told by the IPC invoker of each task call, the data it carries, service binding and errors
 * (added through ServiceBinder.addObserver).
 */
public interface InvokerMonitor {

    /**
     * @return whether this call is watched (sampled)
     */
    boolean onInvokeBegin(String taskClass, InvokeTaskInfo info, boolean async);

    void onInvokeEnd(@NonNull String taskClass, @NonNull InvokeTaskInfo info, boolean async);

    void onInitEnd(@NonNull String process, long costMs);

    void onRequestData(@NonNull InvokeTaskInfo info, @NonNull Bundle data);

    void onResultData(@NonNull InvokeTaskInfo info, @Nullable Parcelable data);

    void onDataSize(@NonNull InvokeTaskInfo info, @NonNull Bundle requestData, @Nullable Parcelable resultData);

    /**
     * @return false to skip binding
     */
    boolean onBeforeBindService(@NonNull String process, @NonNull CallInfo info);

    void onBindService(@NonNull String process, @NonNull CallInfo info);

    void onAfterBindService(@NonNull String process, boolean success, long bindCost, @NonNull CallInfo info);

    void onServiceConnectStatusChanged(@NonNull String process, boolean connected, long aliveTime);

    void onEventError(@NonNull String fromProcess, @NonNull String toProcess, @NonNull String event, boolean unregister);

    void onErrorOccur(@NonNull String tag, @NonNull String message, @Nullable CallInfo info);

    void onExceptionOccur(@NonNull String message, @NonNull String className, @NonNull Exception t, @Nullable CallInfo info);

    void onReportException(@NonNull String message, @NonNull String className, @NonNull Exception t, @Nullable CallInfo info);

    /**
     * What is known of the call behind a binding or an error: the task call, if any, and extras by
     * key (e.g. "taskClass", "process", "c_t" the caller's time, "c_p" its process, "c_tc" its task).
     */
    final class CallInfo {
        @Nullable
        private final InvokeTaskInfo listener;
        private final Map<String, Object> extras = new HashMap<>();

        public CallInfo(@Nullable InvokeTaskInfo listener, @Nullable Map<String, Object> extras) {
            this.listener = listener;
            if (extras != null) {
                this.extras.putAll(extras);
            }
        }

        @Nullable
        public InvokeTaskInfo getListener() {
            return listener;
        }

        @NonNull
        public Map<String, Object> getExtras() {
            return extras;
        }

        /**
         * The value of the key as text; the default when absent.
         */
        @Nullable
        public String getString(@NonNull String key, @Nullable String defaultValue) {
            Object value = extras.get(key);
            return value != null ? String.valueOf(value) : defaultValue;
        }

        /**
         * The value of the key when it is text; the default otherwise.
         */
        @Nullable
        public String getStringValue(@NonNull String key, @Nullable String defaultValue) {
            Object value = extras.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        public long getLong(@NonNull String key, long defaultValue) {
            Object value = extras.get(key);
            return value instanceof Number ? ((Number) value).longValue() : defaultValue;
        }
    }
}
