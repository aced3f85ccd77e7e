/*
 * Keeps one process-wide AiDetector implementation class and builds instances of it on request, so
 * callers depend only on this abstract contract of initialize, detect, executor, native handle and
 * release. register and create both synchronize on the class, so the slot is read and written
 * under one lock.
 */
package almighty.ai;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;

import almighty.module.ServiceRegistry;
import xmg.mobilebase.almighty.ai.AiRequest;
import app.entry.EntrySource;
import log.Logger;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;

public abstract class AiDetector {

    private static Class<? extends AiDetector> detectorClass;

    @AnyThread
    public abstract void initialize(@NonNull Context context, @NonNull AiRequest request, @Nullable AlmightyCallback<AlmightyAiStatus> callback);

    @AnyThread
    public abstract void initializeAsync(@NonNull Context context, @NonNull AiRequest request, @NonNull AlmightyCompleteCallback<AlmightyAiStatus> callback);

    @AnyThread
    public abstract void detect(@NonNull ServiceRegistry registry, @NonNull AlmightyCallback<EntrySource> callback);

    @AnyThread
    @NonNull
    public abstract ExecutorService getExecutor();

    @AnyThread
    public abstract void release();

    public abstract @Nullable AlmightyAiJni getAiJni();

    /**
     * Builds a fresh instance through the class's public no-argument constructor on every call.
     * Returns null when nothing is registered or when instantiation throws; the throw is logged.
     */
    @Nullable
    public static synchronized AiDetector create() {
        if (detectorClass != null) {
            try {
                return detectorClass.newInstance();
            } catch (Throwable throwable) {
                Logger.exception("Almighty.AlmightyAiDetector", "create failed.", throwable);
            }
        }
        return null;
    }

    /**
     * The first registration wins. Later calls are ignored without logging, even when they pass a
     * different class.
     */
    public static synchronized void register(@NonNull Class<? extends AiDetector> clazz) {
        if (detectorClass == null) {
            detectorClass = clazz;
            Logger.info("Almighty.AlmightyAiDetector", "inject class");
        }
    }
}
