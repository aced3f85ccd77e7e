package xmg.mobilebase.arch.config.internal.ab;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.remoteconfig2.UpdateReporter;
import log.Logger;
import remoteconfig.CancellableTaskHolder;
import remoteconfig.ConfigHttpHelper;
import remoteconfig.ConfigSuppliers;
import remoteconfig.GsonUtil;
import remoteconfig.ReportUtils;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ConfigDelegate;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.dispatch.ABConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.ABKeyChangeConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.AbVersionConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.VerConsumer;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.bridge.Constants;
import xmg.mobilebase.putils.NumberUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Keeps the AB switches up to date: fetches them from the AB service when the gateway announces a
 * newer AB version, when the user changes or on demand, saves them in the ABStore and tells the
 * listeners which keys changed. One fetch runs at a time; a newer request replaces a waiting one.
 */
public class ABWorker {
    private static final String TAG = "RemoteConfig.ABWorker";
    private static final String KEY_AB_VERSION = "ab_version";
    private static final String KEY_AB_DIGEST = "ab_digest";
    private static final String KEY_GRAY_UID = "ab_gray_uid";
    private static final String KEY_UPDATE_TIME = "ab_update_time";

    private final ConfigDelegate.ConfigContext context;
    private final CancellableTaskHolder taskQueue = new CancellableTaskHolder();

    public ABWorker(ConfigDelegate.ConfigContext context) {
        this.context = context;
    }

    /**
     * The AB version of the saved switches; 0 before the first fetch.
     */
    public static long getCurrentVersion() {
        return ConfigInitializer.getDelegateSupplier().getLong(KEY_AB_VERSION, 0L);
    }

    /**
     * The uid the saved switches were computed for. Gray type 2 switches hold only for it.
     */
    @Nullable
    public static String getGrayUid() {
        return ConfigInitializer.getDelegateSupplier().get(KEY_GRAY_UID, null);
    }

    /**
     * When the switches were last saved (ms), 0 when never.
     */
    public static long getLastUpdateTime() {
        return NumberUtils.parseLong(ConfigInitializer.getDelegateSupplier().get(KEY_UPDATE_TIME, "0"), 0L);
    }

    /**
     * Runs once at start: without saved switches, fetches them now.
     */
    public void sync() {
        if (!context.getAbPolicy().hasLocalData() || getCurrentVersion() == 0) {
            triggerUpdate(false, "init");
        }
    }

    /**
     * The gateway announced AB version version. Only a newer one is fetched.
     */
    public void onNewVersion(long version, boolean bSynced) {
        long curVersion = getCurrentVersion();
        if (version <= curVersion) {
            Logger.d(TAG, "onNewVersion " + version + " not newer than " + curVersion);
            return;
        }
        UpdateReporter.reportPerceive(true, "gateway");
        ReportUtils.reportAbTitanUpdate(curVersion, version);
        taskQueue.replaceTask(new AbTask(version, "gateway"));
    }

    /**
     * Switches may depend on the user, so a login or logout fetches them all again.
     */
    public void onUidChanged(@Nullable String uid, @Nullable String preUid) {
        Logger.i(TAG, "onUidChanged uid: " + uid + " preUid: " + preUid);
        String type = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        UpdateReporter.reportPerceive(true, type);
        ConfigInitializer.getDelegateSupplier().putBoolean("ab_update_flag", true);
        taskQueue.replaceTask(new AbTask(null, type));
    }

    /**
     * Fetches the switches now, whatever the version. forceFull asks for the whole set.
     */
    public void triggerUpdate(boolean forceFull, String reason) {
        if (forceFull) {
            ConfigInitializer.getDelegateSupplier().putBoolean("ab_update_flag", true);
        }
        UpdateReporter.reportPerceive(true, reason);
        taskQueue.replaceTask(new AbTask(null, reason));
    }

    /**
     * Drops the saved switches and their version, so the next fetch is a full one.
     */
    public void clear() {
        taskQueue.cancelTask();
        context.getAbPolicy().clearAll();
        ConfigInitializer.getDelegateSupplier().remove(KEY_AB_VERSION);
        ConfigInitializer.getDelegateSupplier().remove(KEY_AB_DIGEST);
        ConfigInitializer.getDelegateSupplier().remove(KEY_GRAY_UID);
        context.getTrackStore().putString(ConfigUtils.abVersionKey(), "");
    }

    /**
     * Saves a fetched response. Returns the keys whose switch changed.
     */
    List<String> save(AbEntity entity, String uid) {
        Map<String, String> entries = new HashMap<>();
        Set<String> deletedKeys = new HashSet<>();
        if (entity.items != null) {
            for (Constants.ABItem item : entity.items) {
                if (item != null && !TextUtils.isEmpty(item.key)) {
                    entries.put(item.key, GsonUtil.toJson(item));
                }
            }
        }
        if (entity.deletedKeys != null) {
            deletedKeys.addAll(entity.deletedKeys);
        }
        Pair<?, Set<String>> result = context.getAbPolicy().respondMigrateHandle(true, entries, deletedKeys, entity.diffTag, true);
        List<String> changedKeys = new ArrayList<>();
        if (result.second != null) {
            changedKeys.addAll(result.second);
        }
        ConfigInitializer.getDelegateSupplier().putLong(KEY_AB_VERSION, entity.abVersion);
        ConfigInitializer.getDelegateSupplier().putString(KEY_GRAY_UID, uid);
        if (entity.digest != null) {
            ConfigInitializer.getDelegateSupplier().putString(KEY_AB_DIGEST, entity.digest);
        }
        ConfigInitializer.getDelegateSupplier().putBoolean("ab_update_flag", false);
        // from now on the saved switches, not the preset ones, answer for this app version
        context.getTrackStore().putString(ConfigUtils.abVersionKey(), Boolean.TRUE.toString());
        return changedKeys;
    }

    /**
     * One fetch. The AtomicReference holds the running QuickCall, or null once cancelled.
     */
    private class AbTask extends AtomicReference<Object> implements CancellableTaskHolder.Task, Runnable {
        @Nullable
        private final Long newVer;
        private final String type;
        private final long createTime = SystemClock.elapsedRealtime();

        AbTask(@Nullable Long newVer, String type) {
            super(AbTask.class);
            this.newVer = newVer;
            this.type = type;
        }

        @Override
        public void start(CancellableTaskHolder holder) {
            ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#AbWorkerStart", this);
        }

        /**
         * A waiting or running fetch always gives way to the next one, unless the next only
         * announces a version that is not newer.
         */
        @Override
        public boolean cancel(@Nullable CancellableTaskHolder.Task to) {
            if (to instanceof AbTask) {
                Long nextVer = ((AbTask) to).newVer;
                if (nextVer != null && newVer != null && nextVer <= newVer) {
                    return false;
                }
            }
            Object state = getAndSet(null);
            if (state instanceof QuickCall) {
                ((QuickCall) state).cancel();
            }
            return true;
        }

        @Override
        public void run() {
            Object state = get();
            if (state == null) {
                return;
            }
            final long curVersion = getCurrentVersion();
            if (newVer != null && curVersion >= newVer) {
                taskQueue.clearIfCurrent(this);
                return;
            }
            final String uid = RemoteConfig.getProvider().getUserId();
            QuickCall call = ConfigHttpHelper.createAbTestCall(uid, ConfigSuppliers.configValueA, curVersion, context);
            if (!compareAndSet(state, call)) {
                return;
            }
            final long requestStart = SystemClock.elapsedRealtime();
            UpdateReporter.reportUpdateStart(true, type, requestStart - createTime, false, "");
            call.enqueue(new QuickCall.ResponseCallback<AbEntity>() {
                @Override
                public void onResponse(QuickHttpResult<AbEntity> result) {
                    taskQueue.clearIfCurrent(AbTask.this);
                    AbEntity body = result == null ? null : result.getBody();
                    if (result == null || !result.isSuccessful() || body == null) {
                        String msg = result == null ? "no result" : result.getMessage();
                        Logger.w(TAG, "Unexpected ab response: " + msg);
                        UpdateReporter.reportUpdateFail(true, type, msg, "request_error");
                        return;
                    }
                    long cost = SystemClock.elapsedRealtime() - requestStart;
                    UpdateReporter.reportUpdateSuccess(true, type, cost, false);
                    if (body.abVersion < getCurrentVersion()) {
                        Logger.i(TAG, "ignore older ab version " + body.abVersion);
                        return;
                    }
                    long saveStart = SystemClock.elapsedRealtime();
                    List<String> changedKeys = save(body, uid);
                    Logger.i(TAG, "AB version upgrade to " + body.abVersion + ", changed keys: " + changedKeys.size());
                    UpdateReporter.reportSaveSuccess(true, requestStart - createTime, requestStart, createTime, cost, saveStart,
                            curVersion, body.abVersion, body.diffTag, type, false);
                    context.getEventDispatcher().dispatch(new VerConsumer(String.valueOf(body.abVersion), 1));
                    context.getEventDispatcher().dispatch(new AbVersionConsumer(body.abVersion, getLastUpdateTime()));
                    if (!changedKeys.isEmpty()) {
                        context.getEventDispatcher().dispatch(new ABKeyChangeConsumer(changedKeys));
                        context.getEventDispatcher().dispatch(new ABConsumer());
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    taskQueue.clearIfCurrent(AbTask.this);
                    Logger.e(TAG, "Get AB failed. " + (e == null ? "" : e.getMessage()));
                    UpdateReporter.reportUpdateFail(true, type, e == null ? null : e.getMessage(), "request_error");
                }
            });
        }
    }

    /**
     * The AB service's answer: the version, a digest of the whole set (sent back next time so that
     * only changes come), whether this is such a diff, the switches and the keys to drop.
     */
    static class AbEntity {
        @SerializedName("ab_ver")
        long abVersion;

        @SerializedName("digest")
        @Nullable
        String digest;

        @SerializedName("diff_tag")
        boolean diffTag;

        @SerializedName("abs")
        @Nullable
        List<Constants.ABItem> items;

        @SerializedName("del_keys")
        @Nullable
        List<String> deletedKeys;
    }
}
