/*
 * Sets up the native xlog logger and its uploader, and starts log uploads on request. init must
 * run first with a non-null AppRuntimeInfo, which is kept in a field and later read by the upload
 * delegate and by uploadLog. When PLog initializes successfully, the app's Log facade is
 * redirected into PLog and uploader setup is passed to ThreadUtil2.execute. Upload requests fill
 * in defaults for missing ids and scenes, and their progress and results reach the caller's
 * TransferListener through ThreadUtil2.post.
 */
package com.melvetor.bg.mbasic.mbasic;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.XlogApi;
import com.google.auto.service.AutoService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.config6.AppContext;
import app.logging.Logger;
import app.transfer.AppRuntimeInfo;
import app.transfer.TransferListener;

import app.thread.ThreadUtil2;

import xmg.mobilebase.mars.xlog.PLog;
import xmg.mobilebase.xlog.XlogSettings;
import xmg.mobilebase.xlog.XlogUpload;
import xmg.mobilebase.xlog.XlogUploadConfig;
import xmg.mobilebase.xlog.XlogUploadDelegate;
import xmg.mobilebase.xlog.XlogUploadListener;

import remoteconfig.ProcessUtils;

@AutoService(XlogApi.class)
public class XlogApiImpl implements XlogApi {

    /**
     * Null until init is called with a provider, and uploadLog and the upload delegate dereference
     * it.
     */
    private AppRuntimeInfo provider;

    private final String TAG = "XlogApiImpl";

    static {
        // c++_shared is loaded before marsxlog, which depends on the shared C++ runtime. Where the
        // libraries are absent, PLog's init reports RET_LOAD_LIB_FAILED and logging stays on its
        // previous delegate.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
        } catch (UnsatisfiedLinkError e) {
            Log.e("XlogApiImpl", "load xlog libraries failed", e);
        }
    }


    @Override
    public void init(AppRuntimeInfo provider, XlogUploadConfig config) {
        if (provider != null) {
            this.provider = provider;
            Log.i(TAG, "init xlog start");
            // Initializes PLog for the current process, named from its pid. The provider is stored
            // before this call, so it stays set even when initialization fails.
            int result = PLog.initWithDefaultPublicKey(AppContext.getContext(), ProcessUtils.getProcessName(AppContext.getContext(), Process.myPid()),
                    provider.isDebug(), provider.getPlatformType(), 0, provider.getSessionId(),
                    provider.getBuildType(), provider.isEnabled());
            Log.i(TAG, "init xlog result = " + result);
            if (result == PLog.RET_LOAD_LIB_SUCCESS) {
                com.melvetor.bg.mbasic.logger.Log.setLogger(new Logger() {

                    @Override
                    public void log(int level, String tag, String format, Object... args) {
                        // The threshold is re-read from provider.getPlatformType() on every call.
                        // If it returns 4, levels 2 and 3 are dropped and 4 through 7 are logged.
                        if (level < getMinLevel()) {
                            return;
                        }
                        // The process name is prepended with no separator, so tag "Net" in process
                        // "main" becomes "mainNet".
                        tag = provider.getProcessName() + tag;
                        // Levels follow the android.util.Log constants VERBOSE (2) through ASSERT
                        // (7). ASSERT is written as an error, and any other value is silently
                        // ignored.
                        switch (level) {
                            case 2:
                                PLog.v(tag, format, args);
                                break;
                            case 3:
                                PLog.d(tag, format, args);
                                break;
                            case 4:
                                PLog.i(tag, format, args);
                                break;
                            case 5:
                                PLog.w(tag, format, args);
                                break;
                            case 6:
                                PLog.e(tag, format, args);
                                break;
                            case 7:
                                PLog.e(tag, format, args);
                                break;
                            default:
                                break;
                        }
                    }

                    public int getMinLevel() {
                        return provider.getPlatformType();
                    }
                });
                ThreadUtil2.execute(() -> initXlogUpload(config));
            }
        } else {
            Log.i(TAG, "init failed ,provider is null");
        }

    }

    /**
     * Builds the uploader from the stored provider. The delegate answers config lookups,
     * foreground state and channel from the provider on demand and reports wall-clock time. The
     * version code is pushed into XlogSettings only after start() returns.
     */
    private void initXlogUpload(XlogUploadConfig config) {
        XlogUpload.init(AppContext.getContext(), provider.getPlatformCode(), config)
                .setSessionId(provider.getSessionId())
                .setVersionName(provider.getVersionName())
                .setDelegate(new XlogUploadDelegate() {
                    @NonNull
                    @Override
                    public String getConfig(@NonNull String key) {
                        return provider.getConfigValue(key);
                    }


                    @Override
                    public boolean isForeground() {
                        return provider.isForeground();
                    }


                    @Nullable
                    @Override
                    public Pair<String, String> getExtraPair() {
                        return null;
                    }

                    @Override
                    public long getCurrentTime() {
                        return System.currentTimeMillis();
                    }

                    @NonNull
                    @Override
                    public String getChannel() {
                        return provider.getChannel();
                    }

                }).setStartMessage("start upload xlog").start();
        XlogSettings.setVersionCode(provider.getVersionCode());
    }

    @Override
    public void uploadLocalLog(TransferListener listener, String description) {
        // One random UUID serves as both request id and upload name, and the start and end times
        // are the same instant. isAllLog is set to true and the scenes to "all".
        String bizId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        Map<String, String> extMap = new HashMap<>();
        extMap.put("description", description == null ? "" : description);
        uploadLog(bizId, bizId, new String[]{"all"}, false, true, now, now, listener, false, extMap);
    }


    @Override
    public void uploadLog(String bizId, String bizName, String[] scenes, boolean isChangeScene, boolean isAllLog, long startTime, long endTime, TransferListener listener, boolean isForce, Map<String, String> extMap) {
        // An empty bizId becomes a fresh UUID, an empty bizName falls back to that id, and null or
        // empty scenes become {"all"}. For example, uploadLog(null, "", null, ...) uploads with
        // one random id for both fields and scene "all".
        if (TextUtils.isEmpty(bizId)) {
            bizId = UUID.randomUUID().toString();
        }
        if (TextUtils.isEmpty(bizName)) {
            bizName = bizId;
        }
        if (scenes == null || scenes.length <= 0) {
            scenes = new String[]{"all"};
        }
        // A null extMap is replaced by an empty map. bgId and uid come from the provider, so init
        // must already have set it.
        XlogUpload.create(bizName).setTimeRange(startTime, endTime).setScenes(scenes)
                .setChangeScene(isChangeScene)
                .setAllLog(isAllLog)
                .setForce(isForce)
                .setRequestId(bizId == null ? "" : bizId)
                .setExtraInfo(extMap == null ? new HashMap<>() : extMap)
                .setBgId(provider.getBgId())
                .setUid(provider.getUid())
                .setListener(new XlogUploadListener() {
                    @Override
                    public void onStart() {
                        // Each callback is skipped when no listener was given. Otherwise it is
                        // posted via ThreadUtil2.post instead of being invoked inside the uploader
                        // callback.
                        if (listener != null) {
                            ThreadUtil2.post(listener::onStart);
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        if (listener != null) {
                            ThreadUtil2.post(() -> listener.onProgress(current, total));
                        }
                    }

                    @Override
                    public void onComplete(boolean success, @NonNull Map<String, String> completed, @NonNull Map<String, String> failed) {
                        if (listener != null) {
                            // Success reports only the values of the completed map, and failure
                            // only those of the failed map, each turned into a list. The keys are
                            // discarded.
                            if (success) {
                                ThreadUtil2.post(() -> listener.onFilesCompleted(Arrays.asList(completed.values().toArray(new String[0]))));
                            } else {
                                ThreadUtil2.post(() -> listener.onFilesFailed(Arrays.asList(failed.values().toArray(new String[0]))));
                            }
                        }
                    }
                }).upload();
    }
}
