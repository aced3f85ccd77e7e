/*
 * Creates inference sessions once the native libraries they depend on are confirmed ready and
 * loaded, either synchronously or through a callback. The library checks go through
 * SoReadyChecker, then confirm each named library is available and loaded, stopping at the first
 * failure with SO_NOT_READY carrying that name. runTask chooses a path by downloadTask.isLocal():
 * local tasks run createSessionSync on the Ai thread pool, and others go through AiSessionLoader,
 * whose result is reported and can start a low-priority background download. The Parcelable
 * creator rebuilds the service from a Parcel through the base class.
 */
package xmg.mobilebase.ai.plugin.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import callback.Callback;
import callback.DownloadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import socheck.SoReadyChecker;
import soload.SoLoader;

import log.Logger;

import download.AiDownloadTask;
import report.SessionReporter;
import result.AiResult;
import result.AiStatus;

import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.bean.AiDownloadPriority;
import xmg.mobilebase.ai.interfaces.service.ai.AiService;
import xmg.mobilebase.ai.plugin.manager.AiDisposableTask;
import xmg.mobilebase.ai.plugin.manager.AiDownloader;
import xmg.mobilebase.ai.plugin.manager.AiModelManager;
import xmg.mobilebase.ai.plugin.manager.AiSessionLoader;
import xmg.mobilebase.ai.sdk.service.impl.AiBaseService;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadScheduler;

import target.AsyncCallTarget;

public class AiServiceImpl extends AiBaseService implements AiService {

    /**
     * Read at the start of runTask; while true, runTask reports PLUGIN_AI_NOT_START to the
     * callback and returns null without scheduling anything.
     */
    private volatile boolean destroyed;

    // Library names skipped by the readiness check
    private static final List<String> excludedNames = Arrays.asList("yuv", "");

    /**
     * Returns a new list without any entry equal to a name in excludedNames, leaving the caller's
     * list untouched; removeAll drops every occurrence, so ["yuv", "a", "yuv"] becomes ["a"]. A
     * null list is returned as null.
     */
    @Nullable
    private List<String> filterExcluded(@Nullable List<String> soNames) {
        if (soNames != null) {
            List<String> copySoNames = new ArrayList<>(soNames);
            copySoNames.removeAll(excludedNames);
            return copySoNames;
        }
        return soNames;
    }

    public AiServiceImpl(@NonNull String serviceName) {
        super(serviceName);
    }

    /**
     * The readiness check runs before filtering. Each library is checked for availability before
     * it is loaded, and the first failure returns at once with that library's name, so later names
     * are never tried. A null list skips loading and goes straight to
     * AiDisposableTask.createSession.
     */
    @NonNull
    @Override
    public AiStatus checkAndCreateSession(@NonNull Context context, @NonNull AiDownloadTask downloadTask, @Nullable List<String> soNames) {
        if (!SoReadyChecker.isReady(context)) {
            return new AiStatus(AiCode.SO_NOT_READY, "");
        }
        soNames = filterExcluded(soNames);
        if (soNames != null) {
            SoLoader loader = SoLoader.getInstance();
            for (String soName : soNames) {
                if (!loader.isAvailable(context, soName)) {
                    return new AiStatus(AiCode.SO_NOT_READY, soName);
                }
                if (!loader.load(context, soName)) {
                    return new AiStatus(AiCode.SO_NOT_READY, soName);
                }
            }
        }
        return AiDisposableTask.createSession(context, downloadTask);
    }

    /**
     * Returns a handle for cancelling or polling the request. Null is returned only when the
     * service is destroyed, and in that case the callback has already received its result.
     * Filtering happens once here, so both branches see the same list.
     */
    @Nullable
    @Override
    public AiService.RequestHandle runTask(@NonNull final Context context, @NonNull final AiDownloadTask downloadTask, @Nullable final List<String> soNames, @NonNull final Callback<AiResult<AsyncCallTarget>> callback) {
        if (destroyed) {
            Logger.info("Ai.AiService", "createSession, isDestroy");
            callback.onResult(AiResult.ofCode(AiCode.PLUGIN_AI_NOT_START));
            return null;
        }
        final List<String> filtered = filterExcluded(soNames);
        if (downloadTask.isLocal()) {
            // Zero-delay scheduling on the Ai business pool moves library loading and session
            // creation off the caller's thread, so the callback fires on a pool thread; the Future
            // is kept for the handle.
            final Future<?> future = ThreadScheduler.getInstance().schedule(ThreadBiz.Ai, "", new Runnable() {
                @Override
                public void run() {
                    AiResult<AsyncCallTarget> result = createSessionSync(context, downloadTask, filtered);
                    callback.onResult(result);
                }
            }, 0, TimeUnit.MILLISECONDS);
            return new AiService.RequestHandle() {
                @Override
                public void dispose() {
                    try {
                        // cancel(false) does not interrupt a run already in progress, so once
                        // createSessionSync has started, the callback still fires. Exceptions from
                        // cancel are logged, so dispose does not throw.
                        future.cancel(false);
                    } catch (Exception e) {
                        Logger.warn("Ai.AiService", "createAiSession dispose", e);
                    }
                }

                @Override
                public boolean isDone() {
                    return future.isDone();
                }
            };
        } else {
            // The loader itself is returned as the request handle for this branch. The record
            // passed to load is later completed with the status code and sent to SessionReporter.
            AiSessionLoader loader = new AiSessionLoader();
            final SessionReporter.Record config = new SessionReporter.Record();
            config.loadType = 0;
            loader.load(context, downloadTask, true, filtered, config, new Callback<AiResult<AsyncCallTarget>>() {
                @Override
                public void onStart() {
                    callback.onStart();
                }

                @Override
                public void onResult(@NonNull AiResult<AsyncCallTarget> value) {
                    // The caller is notified before the status code is copied into the record and
                    // reported.
                    callback.onResult(value);
                    AiStatus errInfo = value.getStatus();
                    config.code = errInfo.code;
                    SessionReporter.report(config);
                    // When downloadStatus is still 0 after loading, a new LOW priority task with
                    // the same model and component ids, versions and biz type is downloaded; its
                    // callbacks are empty, so its outcome is ignored.
                    if (config.downloadStatus == 0) {
                        AiDownloadTask task = AiDownloadTask.create(downloadTask.getModelId(), downloadTask.getModelVersion(), null, null, downloadTask.getComponentId(), downloadTask.getComponentVersion(), null, null, AiDownloadPriority.LOW);
                        task.setBizType(downloadTask.getBizType());
                        AiDownloader.download(task, null, new DownloadCallback<Integer>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onResult(@NonNull Integer value) {
                            }
                        });
                    }
                }
            });
            return loader;
        }
    }

    /**
     * Delegates to AiModelManager; the WorkerThread annotation marks it as unsuitable for the main
     * thread.
     */
    @Nullable
    @Override
    @WorkerThread
    public String resolveModelPath(@NonNull String uri) {
        return AiModelManager.resolveModelPath(uri);
    }

    /**
     * Only the base class reads from the Parcel, so destroyed starts as false in a rebuilt
     * instance.
     */
    protected AiServiceImpl(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AiServiceImpl> CREATOR = new Parcelable.Creator<AiServiceImpl>() {
        @Override
        public AiServiceImpl createFromParcel(Parcel source) {
            return new AiServiceImpl(source);
        }

        @Override
        public AiServiceImpl[] newArray(int size) {
            return new AiServiceImpl[size];
        }
    };

    /**
     * Does not filter soNames itself: runTask passes an already filtered list, while direct
     * callers' lists are used as given. The check order matches checkAndCreateSession, but
     * failures are wrapped in AiResult and the session comes from AiModelManager using this
     * service's config.
     */
    @NonNull
    public AiResult<AsyncCallTarget> createSessionSync(@NonNull Context context, @NonNull AiDownloadTask downloadTask, @Nullable List<String> soNames) {
        if (!SoReadyChecker.isReady(context)) {
            return AiResult.ofStatus(new AiStatus(AiCode.SO_NOT_READY, ""));
        }
        if (soNames != null) {
            SoLoader loader = SoLoader.getInstance();
            for (String soName : soNames) {
                if (!loader.isAvailable(context, soName)) {
                    return AiResult.ofStatus(new AiStatus(AiCode.SO_NOT_READY, soName));
                }
                if (!loader.load(context, soName)) {
                    return AiResult.ofStatus(new AiStatus(AiCode.SO_NOT_READY, soName));
                }
            }
        }
        return AiModelManager.createSession(getServiceConfig(), context, downloadTask);
    }

}
