/*
 * Keeps locally stored AB experiment data in step with the server. Each trigger (a uid change, a
 * newer version announced by the gateway, or an explicit load) builds a NewABTask and hands it to
 * a CancellableTaskHolder through replaceTask. The task waits a computed delay, may take a
 * cross-process file lock, requests the experiment diff over QuickCall, and on success resolves
 * digest-only values, saves the data, stores the new version and dispatches change events. A
 * failed fetch freezes its target version in FreezeVer, so gateway notices for that version are
 * ignored for a back-off period. The ConfigContext sits in a static field, so the static helpers
 * read whichever context the most recent constructor stored.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import app.callback4.TripleListener;
import remoteconfig2.ConfigUtils;
import remoteconfig2.RemoteConfigSwitches;
import app.remoteconfig.ExpDataStore;
import app.config5.ConfigErrorReporter;
import log.Logger;
import remoteconfig.CancellableTaskHolder;
import remoteconfig.ConfigHttpHelper;
import remoteconfig.ConfigSuppliers;
import remoteconfig.ControlCenterHolder;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig.ReportUtils;
import app.remoteconfig2.UpdateReporter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ConfigDelegate;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.config.internal.UpdateManager;
import xmg.mobilebase.arch.config.internal.dispatch.ExpAbKeyChangeConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.VerConsumer;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.putils.ObjectUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ABExpWorker {
    /**
     * Track-store key of the last saved version; it reads as 0 when absent, so clearData, which
     * clears the whole track store, also resets the version.
     */
    private static final String KEY_MONICA_VERSION = "key_monica_version";
    private static final String TAG = "RemoteConfig.ABExpWorker";
    /**
     * Delegate-store key for the absolute wall-clock time, in milliseconds, at which a delayed
     * fetch is due; getDelayTime reuses it so a later task waits out the remainder instead of
     * drawing a new delay.
     */
    private static final String MONICA_TARGET_UPDATE_TIME = "exp_target_update_time";
    /**
     * Static and overwritten by every constructor, so the static helpers see the latest instance's
     * context and do nothing useful before one is built.
     */
    private static ConfigDelegate.ConfigContext context = null;
    /**
     * Holds the pending NewABTask; replaceTask swaps in a new one, and finishTask clears it only
     * if it is still the current task.
     */
    private final CancellableTaskHolder taskQueue = new CancellableTaskHolder();
    private final Object lock = new Object();
    /**
     * Set once the change listener for the delay config has been registered; read and written only
     * under lock.
     */
    private boolean alarm = false;
    /**
     * Process lock used instead of ProcessLockInfoUtil when
     * RemoteConfigSwitches.isFixChannelCloseYyb() is on; run and finishTask must pick the same
     * mechanism.
     */
    private FileLockHelper updateLock = new FileLockHelper("exp_ab_update");
    /**
     * True until getRealDelayTime has applied its one random spread for a process not started by
     * the user; it is never set back.
     */
    private AtomicBoolean processStartPending = new AtomicBoolean(true);
    /**
     * Parsed delay settings; null until the first load, and it stays null when the config is empty
     * or unparsable, so each getDelayTimeMap call retries the load.
     */
    private Map<String, Long> delayTimeMap = null;
    private boolean enabled = true;
    /**
     * Remembers the last version whose fetch failed and how often, which drives
     * onNewMonicaVersion's frozen check.
     */
    private final FreezeVer freezer = new FreezeVer();
    private final Supplier<UpdateManager> updateManagerSupplier;
    /**
     * Both suppliers start as constants (monitoring off, 300) and are replaced by config-backed
     * ones once the constructor's background task runs.
     */
    private Supplier<Boolean> monitorUpgradeSupplier = null;
    private Supplier<Long> pollingTimeLimitSec = null;
    private final Supplier<String> requestSupplier;

    /**
     * The constant suppliers let the constructor return without reading RemoteConfig; the posted
     * task swaps in suppliers that read RemoteConfig, so a NewABTask built before it runs sees
     * monitoring off.
     */
    public ABExpWorker(ConfigDelegate.ConfigContext configContext, Supplier<UpdateManager> supplier) {
        context = configContext;
        this.requestSupplier = ConfigSuppliers.configValueC;
        this.updateManagerSupplier = supplier;
        this.pollingTimeLimitSec = Functions.cache(new Supplier<Long>() {
            @Override
            public Long get() {
                return 300L;
            }
        });
        this.monitorUpgradeSupplier = Functions.cache(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return Boolean.FALSE;
            }
        });
        ThreadPool.getInstance().postTask(ThreadBiz.BS, "ABExpWorker", new Runnable() {
            @Override
            public void run() {
                ABExpWorker.this.pollingTimeLimitSec = Functions.cache(new Supplier<Long>() {
                    @Override
                    public Long get() {
                        return PerformanceTracker.parseRateLimit(RemoteConfig.getInstance().getString("ab_center.rate_limit_time", String.valueOf(300)));
                    }
                });
                ABExpWorker.this.monitorUpgradeSupplier = Functions.cache(new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return Boolean.valueOf(RemoteConfig.getInstance().getBooleanFast("ab_monica_monitor_upgrade_5060", false));
                    }
                });
                ConfigUtils.initConfigModule();
            }
        });
    }

    /**
     * Setting the stored version to 0 makes any positive version from the gateway count as newer
     * in onNewMonicaVersion; it does nothing before the first constructor has run.
     */
    public static void resetMonicaVersion() {
        ConfigDelegate.ConfigContext configContext = context;
        if (configContext != null) {
            configContext.getTrackStore().putLong(KEY_MONICA_VERSION, 0L);
        }
    }

    private long getCurVersion() {
        return getMonicaVersion(context);
    }

    private Map<String, Long> loadDelayTimeMap() {
        String config = RemoteConfig.getInstance().getString("config.exp_ab_update_delay_time", "{\"mainProcessDelayTime\":900,\"subProcessRandomDelayTime\":1200,\"subProcessFixedDelayTime\":900,\"openCheckPublishTime\":1}");
        if (TextUtils.isEmpty(config)) {
            Logger.warn(TAG, "setNewUpdateDelayTime delayWayConfig is empty");
            return null;
        }
        Type type = new TypeToken<Map<String, Long>>() {
        }.getType();
        return (Map) GsonUtil.fromJsonType(config, type);
    }

    /**
     * Lock-free fast path for the cached map; on a miss it loads under lock and registers, only
     * once, a listener that reloads the map whenever the config key changes.
     */
    private Map<String, Long> getDelayTimeMap() {
        Map<String, Long> cached = this.delayTimeMap;
        if (cached != null) {
            return cached;
        }
        synchronized (this.lock) {
            if (!this.alarm) {
                // reload the delay settings whenever the config key changes
                RemoteConfig.getBooleanWithCallback("config.exp_ab_update_delay_time", false, new TripleListener() {
                    @Override
                    public void onTriple(@Nullable String key, @Nullable String previous, @Nullable String current) {
                        Logger.info(ABExpWorker.TAG, "getDelayTimeMap update key: " + key + " cur: " + current);
                        ABExpWorker.this.delayTimeMap = ABExpWorker.this.loadDelayTimeMap();
                    }
                });
                this.alarm = true;
            }
            this.delayTimeMap = loadDelayTimeMap();
            Logger.info(TAG, "getDelayTimeMap  updateDelayTimeMap: " + this.delayTimeMap);
        }
        return this.delayTimeMap;
    }

    private String provideUid() {
        return RemoteConfig.getProvider().getUserId();
    }

    /**
     * Builds an immediate task with no target version, so the fetch starts after a zero delay and
     * the version check in run is skipped; an empty uid is reported as a logout.
     */
    public synchronized void onUidChanged(String uid) {
        String type;
        Logger.info(TAG, "onLoggingChanged uid: " + uid + " provideUid:" + RemoteConfig.getProvider().getUserId());
        if (TextUtils.isEmpty(uid)) {
            type = "onLogout";
        } else {
            type = "onLogin";
        }
        UpdateReporter.reportPerceive(false, type);
        this.taskQueue.replaceTask(new NewABTask(uid, type));
    }

    /**
     * Only a version strictly above the stored one is acted on; a frozen version or disabled AB
     * updates just log, otherwise a delayed task for that version replaces the pending one.
     */
    public void onNewMonicaVersion(final long version) {
        if (version > getCurVersion()) {
            UpdateReporter.reportPerceive(false, "gateway");
        } else {
            return;
        }
        if (this.freezer.isFrozen(version)) {
            Logger.infoFormat(TAG, "monica version %d is Frozen due to fail too many times.", Long.valueOf(version));
        } else if (!this.updateManagerSupplier.get().isMonicaEnabled()) {
            Logger.warnFormat(TAG, "onMonicaVersion %s. don't update due to ab is off.", Long.valueOf(version));
        } else {
            Logger.infoFormat(TAG, "Receive new monica version %s from gateway. submit NewABTask.", Long.valueOf(version));
            this.taskQueue.replaceTask(new NewABTask(Long.valueOf(version), null, true, provideUid(), "gateway"));
        }
    }

    /**
     * A task is delayed only when a target version is given; with newVer null it fetches
     * immediately and passes forceUpdateKeys to the request.
     */
    public void loadNewVersion(List<String> forceUpdateKeys, @Nullable Long newVer, String type) {
        if (!ConfigUtils.shouldMigrateOldModuleData()) {
            Logger.warn(TAG, "load should not update");
            ConfigErrorReporter.reportSimple(ErrorCode.UpdateExceptionError.code, "ab load not update");
            return;
        }
        Logger.infoFormat(TAG, "load new version: %s", newVer);
        UpdateReporter.reportPerceive(false, type);
        this.taskQueue.replaceTask(new NewABTask(newVer, forceUpdateKeys, newVer != null, provideUid(), type));
    }

    /**
     * Cancels the pending task first so a running fetch cannot write back into the stores that are
     * cleared next; clearing the track store also drops the saved version to 0.
     */
    public void clearData() {
        this.taskQueue.cancelTask();
        context.getTrackStore().clear();
        ConfigInitializer.getDelegateSupplier().remove("exp_ab_digest");
        ConfigInitializer.getDelegateSupplier().remove(ConfigUtils.abVersionKey());
        context.getAbExpManager().clearAll();
        context.getAbExpConfig().clear();
    }

    private void saveMonicaVersion(long version) {
        context.getTrackStore().putLong(KEY_MONICA_VERSION, version);
    }

    /**
     * Returns 0 when no version has been saved yet.
     */
    public static long getMonicaVersion(@NonNull ConfigDelegate.ConfigContext configContext) {
        return configContext.getTrackStore().getLong(KEY_MONICA_VERSION, 0L);
    }

    /**
     * The uid that setResult stored with the last successful update, or null if none was saved.
     */
    public static String getDataUid() {
        return ConfigInitializer.getDelegateSupplier().get("ab_exp_worker_data_uid", null);
    }

    /**
     * Encrypted values are turned off, so the saved encrypted ones are unreadable: the next fetch
     * asks for the whole set again, without the local digest.
     */
    public static void onExpEncryptDisabled() {
        ConfigInitializer.getDelegateSupplier().putBoolean("ab_exp_update_flag", true);
        ConfigInitializer.getDelegateSupplier().remove("exp_ab_digest");
    }

    /**
     * Only start() checks the flag, so a task that is already scheduled still runs.
     */
    public void disable() {
        this.enabled = false;
    }

    public void commitStorage() {
        context.getAbExpConfig().clear();
    }

    /**
     * Failure back-off for a single version; a failure on a different version replaces the frozen
     * version and restarts the count at 1.
     */
    private static class FreezeVer {
        /**
         * Back-off in seconds indexed by failCount, capped at the last entry: 1 failure gives 25
         * s, 2 give 125 s, and 5 or more give 3125 s.
         */
        private static final int[] retryDelays = {5, 25, 125, 625, 1800, 3125};
        final AtomicInteger failCount;
        long frozenTimeMillis;
        long frozenVer;

        private FreezeVer() {
            this.frozenVer = 0L;
            this.failCount = new AtomicInteger(0);
            this.frozenTimeMillis = 0L;
        }

        /**
         * With the adjust switch on, only frozenVer is checked: after 2 failures it stays frozen
         * until 125 s have passed since the last failure. With the switch off, it freezes for
         * 900000 ms (15 minutes) after 3 or more failures and then resets.
         */
        boolean isFrozen(long version) {
            boolean booleanFast = RemoteConfig.getInstance().getBooleanFast("adjust_exp_failed_retry_time_switch", true);
            if (booleanFast) {
                if (version != this.frozenVer) {
                    return false;
                }
                int[] delays = retryDelays;
                int frozenSec = delays[Math.min(this.failCount.get(), delays.length - 1)];
                if (System.currentTimeMillis() - this.frozenTimeMillis < frozenSec * 1000) {
                    Logger.verbose(ABExpWorker.TAG, "isFrozen frozenTime: " + frozenSec);
                    return true;
                }
                Logger.info(ABExpWorker.TAG, "isFrozen false");
                return false;
            }
            if (version == this.frozenVer && this.failCount.get() >= 3) {
                if (System.currentTimeMillis() - this.frozenTimeMillis >= 900000) {
                    reset();
                } else {
                    return true;
                }
            }
            return false;
        }

        /**
         * Negative versions are never frozen. If the previous freeze is more than 3600000 ms old,
         * the state is reset and this failure is not counted, so the next one starts again at 1.
         */
        void freezeVersion(long version) {
            if (version < 0) {
                return;
            }
            if (this.frozenTimeMillis > 0 && System.currentTimeMillis() - this.frozenTimeMillis > 3600000) {
                Logger.info(ABExpWorker.TAG, "Reset Monica FreezeVer up to half hour. " + toString());
                reset();
                return;
            }
            if (this.frozenVer == version) {
                this.failCount.incrementAndGet();
            } else {
                this.frozenVer = version;
                this.failCount.set(1);
            }
            this.frozenTimeMillis = System.currentTimeMillis();
            Logger.verbose(ABExpWorker.TAG, "Freeze Monica version due to upgrade fail. " + toString());
        }

        void reset() {
            this.frozenVer = 0L;
            this.frozenTimeMillis = 0L;
            this.failCount.set(0);
        }

        @Override
        @NonNull
        public String toString() {
            return "FreezeVer{version='" + this.frozenVer + "', count=" + this.failCount + ", time=" + this.frozenTimeMillis + '}';
        }
    }

    /**
     * The AtomicReference value tracks the task's stage: the NewABTask.class marker after
     * construction, the ScheduledFuture after start, the QuickCall once run begins the request,
     * and null after cancel. Every transition uses compareAndSet or getAndSet so cancel can stop
     * whichever stage is current.
     */
    public class NewABTask extends AtomicReference<Object> implements CancellableTaskHolder.Task, Runnable {
        /**
         * Added to newVer to give the publish time in epoch seconds, which getRealDelayTime
         * compares with the current time.
         */
        private static final long BASE_PUBLISH_TIME_SEC = 1577808000L;
        private boolean immediate;
        private List<String> mForceUpdateKeys;
        private long mReportStartTime;
        private String mType;

        @Nullable
        private Long newVer;
        private ABExpPairs.ABExpItem preTestItem;
        private long toSleepSec;
        private String uid;

        /**
         * Immediate task with no target version and no forced keys.
         */
        NewABTask(String uid, String type) {
            this(null, null, false, uid, type);
        }

        /**
         * Reports the count and total string length of the changed keys, then dispatches them to
         * the key-change consumers.
         */
        private void disPatchChangeKey(List<String> changedKeys, long oldVersion, ExpEntity expEntity) {
            Logger.info(ABExpWorker.TAG, "exp ab Key size: " + changedKeys.size());
            reportChangeKey(changedKeys.size(), oldVersion, expEntity.expVer, ConfigUtils.sumStringLengths(changedKeys), true);
            ABExpWorker.context.getEventDispatcher().dispatch(new ExpAbKeyChangeConsumer(changedKeys));
        }

        /**
         * Runs the request asynchronously. On a successful body the freezer is reset and setResult
         * decides the outcome; a first attempt that setResult rejects is retried once, and every
         * other path, including transport errors, ends in finishTask so the lock is released.
         */
        private void executeCall(QuickCall quickCall, final long curVersion, final long waitMillis, final long requestStartMillis, final Pair<FileChannel, FileLock> lockPair, final boolean lockEnabled, final boolean isRetry, final String retryReason) {
            UpdateReporter.reportUpdateStart(false, this.mType, waitMillis, isRetry, retryReason);
            quickCall.enqueue(new QuickCall.ResponseCallback<ExpEntity>() {
                @Override
                public void onResponse(QuickHttpResult<ExpEntity> quickHttpResult) {
                    long costMillis = SystemClock.elapsedRealtime() - requestStartMillis;
                    ExpEntity body = quickHttpResult.getBody();
                    if (quickHttpResult.isSuccessful() && body != null) {
                        UpdateReporter.reportUpdateSuccess(false, NewABTask.this.mType, costMillis, isRetry);
                        Logger.infoFormat(ABExpWorker.TAG, "is retry %s, Get Monica entity: version: %s", Boolean.valueOf(isRetry), body.expVer);
                        ABExpWorker.this.freezer.reset();
                        Pair<Boolean, String> result = NewABTask.this.setResult(body, waitMillis, NewABTask.this.mReportStartTime, costMillis, requestStartMillis, isRetry);
                        // A retry's own result is never retried again, so at most two requests are
                        // made per task.
                        if (!isRetry && !result.first.booleanValue()) {
                            NewABTask.this.retryRequest(curVersion, waitMillis, requestStartMillis, lockPair, lockEnabled, result.second);
                            return;
                        } else {
                            NewABTask.this.finishTask(lockEnabled, lockPair);
                            return;
                        }
                    } else {
                        Logger.warnFormatAll(ABExpWorker.TAG, "Unexpected response: %s, body: %s, is retry %s", quickHttpResult.getRawResponse(), quickHttpResult.getMessage(), Boolean.valueOf(isRetry));
                        // A bad response freezes the target version; a task with no target version
                        // freezes nothing.
                        NewABTask.this.freeze();
                        UpdateReporter.reportUpdateFail(false, NewABTask.this.mType, quickHttpResult.getMessage(), "request_error");
                        NewABTask.this.finishTask(lockEnabled, lockPair);
                    }
                }

                @Override
                public void onFailure(IOException iOException) {
                    Logger.error(ABExpWorker.TAG, "Get NewAB failed. " + iOException.getMessage() + " isRetry: " + isRetry, iOException);
                    NewABTask.this.freeze();
                    NewABTask.this.finishTask(lockEnabled, lockPair);
                }
            });
        }

        /**
         * Releases the process lock with the same mechanism that run used to create it, chosen by
         * the same switch.
         */
        private void finishTask(boolean lockEnabled, Pair<FileChannel, FileLock> lockPair) {
            ABExpWorker.this.taskQueue.clearIfCurrent(this);
            boolean releaseLock = RemoteConfigSwitches.isFixChannelCloseYyb() ? ABExpWorker.this.updateLock.releaseLock() : ProcessLockInfoUtil.releaseProcessLockIf(lockEnabled, lockPair);
            Logger.info(ABExpWorker.TAG, "release lock isSuccess: " + releaseLock);
        }

        private void freeze() {
            Long version = this.newVer;
            if (version != null && version.longValue() >= 0) {
                ABExpWorker.this.freezer.freezeVersion(this.newVer.longValue());
            }
        }

        /**
         * Returns seconds to sleep. Immediate tasks, tasks without a version and an unavailable
         * delay map give 0. When the local switch is off, a stored future target time wins;
         * otherwise getRealDelayTime draws a new delay.
         */
        private long getDelayTime(boolean delayed, Long version) {
            if (!delayed || version == null) {
                Logger.info(ABExpWorker.TAG, "update exp immediately");
                return 0L;
            }
            long currentTimeMillis = System.currentTimeMillis();
            Map delayTimeMap = ABExpWorker.this.getDelayTimeMap();
            if (delayTimeMap == null) {
                Logger.debug(ABExpWorker.TAG, "setNewUpdateDelayTime delayTimeWayMap is null");
                return 0L;
            }
            Long mainDelayValue = (Long) delayTimeMap.get("mainProcessDelayTime");
            // Fallbacks apply per missing key; note that the subProcessRandomDelayTime fallback
            // here is 1800, while the default config string gives 1200.
            long mainProcessDelayTime = mainDelayValue == null ? 900L : mainDelayValue.longValue();
            Long openCheckValue = (Long) delayTimeMap.get("openCheckPublishTime");
            long openCheckPublishTime = openCheckValue == null ? 1L : openCheckValue.longValue();
            Long subRandomValue = (Long) delayTimeMap.get("subProcessRandomDelayTime");
            long subProcessRandomDelayTime = subRandomValue == null ? 1800L : subRandomValue.longValue();
            Long subFixedValue = (Long) delayTimeMap.get("subProcessFixedDelayTime");
            long subProcessFixedDelayTime = subFixedValue == null ? 900L : subFixedValue.longValue();
            if (!ConfigUtils.isLocalSwitchOn()) {
                long targetTime = ConfigInitializer.getDelegateSupplier().getLong(ABExpWorker.MONICA_TARGET_UPDATE_TIME, 0L);
                Logger.infoFormat(ABExpWorker.TAG, "targetTime is %s, curTime is %s", Long.valueOf(targetTime), Long.valueOf(currentTimeMillis));
                long remaining = targetTime - currentTimeMillis;
                if (remaining > 0) {
                    Logger.infoFormat(ABExpWorker.TAG, "setDelayTime toSleepSec: %s", Long.valueOf(remaining));
                    // Milliseconds are truncated to seconds: a target 90,500 ms ahead gives a 90 s
                    // sleep.
                    return remaining / 1000;
                }
            }
            // With the local switch on, the main delay is used as the random range with no fixed
            // part; otherwise the sub-process random range is used, offset by the fixed delay.
            long realDelayTime = ConfigUtils.isLocalSwitchOn() ? getRealDelayTime(mainProcessDelayTime, 0L, openCheckPublishTime) : getRealDelayTime(subProcessRandomDelayTime, subProcessFixedDelayTime, openCheckPublishTime);
            Logger.infoFormat(ABExpWorker.TAG, "setDelayTime toSleep: %s", Long.valueOf(realDelayTime));
            return realDelayTime;
        }

        /**
         * Parses the digest lookup config; returns null when it is empty or fails to parse, which
         * makes digest-only items fail in setResult.
         */
        private ExpValueDigestConfigInfo getExpValueByConfig() {
            String configStr = RemoteConfig.getInstance().getString("ab_center.exp_value_digest_config", "");
            if (TextUtils.isEmpty(configStr)) {
                Logger.warn(ABExpWorker.TAG, "getExpValueByConfig configDigestInfoStr is empty");
                return null;
            }
            ExpValueDigestConfigInfo info = GsonUtil.fromJsonClass(configStr, ExpValueDigestConfigInfo.class);
            if (info == null) {
                Logger.warn(ABExpWorker.TAG, "getExpValueByConfig expValueDigestConfigInfo is null");
                return null;
            }
            return info;
        }

        /**
         * Requires newVer to be non-null, which getDelayTime guarantees. Inside the window (less
         * than random plus fixed seconds since publish), or when the publish check is off, it
         * returns random + fixed and stores the due time. Outside the window it returns 0, unless
         * this is the first such task in a process not started by the user.
         */
        private long getRealDelayTime(long randomDelaySec, long fixedDelaySec, long openCheckPublishTime) {
            long publishSec = this.newVer.longValue() + 1577808000L;
            long currentTimeMillis = System.currentTimeMillis();
            Logger.infoFormat(ABExpWorker.TAG, "openCheckPublishTime: %s", Long.valueOf(openCheckPublishTime));
            // Example: with random 1200 and fixed 900, a version published 1000 s ago is inside
            // the 2100 s window, so a delay is drawn.
            boolean duringLimitedTime = currentTimeMillis / 1000 - publishSec < randomDelaySec + fixedDelaySec;
            Logger.infoFormat(ABExpWorker.TAG, "duringLimitedTime limitedTime: %s", Boolean.valueOf(duringLimitedTime));
            if (openCheckPublishTime != 0 && !duringLimitedTime) {
                // only the first task of a process not started by the user is spread out randomly
                if (!RemoteConfig.getProvider().isStartedByUser() && ABExpWorker.this.processStartPending.get()) {
                    long random = (long) (Math.random() * randomDelaySec);
                    ConfigInitializer.getDelegateSupplier().putLong(ABExpWorker.MONICA_TARGET_UPDATE_TIME, currentTimeMillis + random * 1000);
                    ABExpWorker.this.processStartPending.set(false);
                    Logger.infoFormat(ABExpWorker.TAG, "process not start by user, toSleepSec %s", Long.valueOf(random));
                    return random;
                }
                return 0L;
            }
            // Example: random 1200 and fixed 900 give a delay in [900, 2100) seconds; the due time
            // is persisted so later tasks resume it.
            long delay = ((long) (Math.random() * randomDelaySec)) + fixedDelaySec;
            ConfigInitializer.getDelegateSupplier().putLong(ABExpWorker.MONICA_TARGET_UPDATE_TIME, currentTimeMillis + delay * 1000);
            Logger.infoFormat(ABExpWorker.TAG, "create delayed NewABTask. toSleepSec: %d. publishSec: %s, limitTime: %s, fixedDelayTime: %s", Long.valueOf(delay), Long.valueOf(publishSec), Long.valueOf(randomDelaySec), Long.valueOf(fixedDelaySec));
            return delay;
        }

        /**
         * Returns (accepted, reason); a FALSE result makes executeCall retry a first attempt. A
         * stale version or an empty digest counts as accepted but saves nothing. Otherwise it
         * builds the entries to write and the keys to delete, saves them, then stores the version,
         * uid and digest and notifies listeners.
         */
        private Pair<Boolean, String> setResult(ExpEntity expEntity, long waitMillis, long taskStartMillis, long requestCostMillis, long requestStartMillis, boolean isRetry) {
            long curVersion = ABExpWorker.this.getCurVersion();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (expEntity.expVer < ABExpWorker.this.getCurVersion()) {
                return new Pair<>(Boolean.TRUE, "entity.version < curVer()");
            }
            Logger.info(ABExpWorker.TAG, "digest: " + expEntity.digest);
            if (TextUtils.isEmpty(expEntity.digest)) {
                return new Pair<>(Boolean.TRUE, "");
            }
            ExpDataStore trackStore = ABExpWorker.context.getTrackStore();
            // A changed protocol string clears the AB exp config, so data kept under the old
            // protocol is not reused.
            if (expEntity.payload != null && !expEntity.payload.equals(trackStore.getString("newab_protocol_version", ""))) {
                trackStore.putString("newab_protocol_version", expEntity.payload);
                ABExpWorker.context.getAbExpConfig().clear();
            }
            // Missing maps are treated as empty; pairMap is used only to size the entries map.
            if (expEntity.keyItems == null) {
                expEntity.keyItems = new HashMap(0);
            }
            if (expEntity.pairMap == null) {
                expEntity.pairMap = new HashMap(0);
            }
            ArrayList<String> changedKeys = new ArrayList<>();
            try {
                Map<String, String> entries = new HashMap<>(expEntity.keyItems.size() + expEntity.pairMap.size());
                Set<String> deletedKeys = new HashSet<>();
                new TypeToken<ABExpPairs.ABExpEntry>() {
                }.getType();
                // The digest lookup config is loaded only when the response sets cfgTag; without
                // it, any digest-only item makes the whole result fail.
                ExpValueDigestConfigInfo expValueByConfig = isSupportExpValueByConfig(expEntity) ? getExpValueByConfig() : null;
                for (Map.Entry<String, ABExpPairs.ABExpItem> entry : expEntity.keyItems.entrySet()) {
                    if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                        Logger.warn(ABExpWorker.TAG, "setResult entry is null");
                    } else {
                        String key = entry.getKey();
                        ABExpPairs.ABExpItem value = entry.getValue();
                        if (value.delete) {
                            Logger.infoFormat(ABExpWorker.TAG, "delete abExp: key:%s, item:%s", key, value);
                            deletedKeys.add(key);
                        } else if (TextUtils.isEmpty(value.valueDigest)) {
                            Logger.infoFormat(ABExpWorker.TAG, "update abExp: key:%s, item:%s", key, value);
                            entries.put(key, GsonUtil.toJson(ABExpPairs.ABExpEntry.ofItem(value)));
                        } else {
                            // the value is only sent as a digest; resolve it from the digest config
                            if (expValueByConfig == null) {
                                Logger.warn(ABExpWorker.TAG, "setResult expValueDigestConfigInfo is expValueDigestConfigInfo" + expValueByConfig);
                                return new Pair<>(Boolean.FALSE, "config info is null");
                            }
                            int encrypt = value.encrypt;
                            // The lookup map matching the item's encrypt flag must exist, and the
                            // config's expVer must equal the response version; otherwise the mix
                            // of server and config data is rejected.
                            if (encrypt != 1 && expValueByConfig.digestInfoMap == null) {
                                return new Pair<>(Boolean.FALSE, "digestInfoMap info is null");
                            }
                            if (encrypt == 1 && expValueByConfig.encryptedDigestInfoMap == null) {
                                return new Pair<>(Boolean.FALSE, "encryptedDigestInfoMap info is null");
                            }
                            if (expValueByConfig.expVer != expEntity.expVer) {
                                return new Pair<>(Boolean.FALSE, "configVersion not equal");
                            }
                            Map<String, String> digestInfo = value.encrypt == 1 ? expValueByConfig.encryptedDigestInfoMap.get(key) : expValueByConfig.digestInfoMap.get(key);
                            if (digestInfo == null) {
                                Logger.warn(ABExpWorker.TAG, "setResult digestInfo is null");
                                return new Pair<>(Boolean.FALSE, "digestInfo is null");
                            }
                            // If the digest is missing from the key's map, the stored value
                            // becomes null rather than failing.
                            value.value = digestInfo.get(value.valueDigest);
                            Logger.infoFormat(ABExpWorker.TAG, "update digest abExp: key:%s, item:%s", key, value);
                            entries.put(key, GsonUtil.toJson(ABExpPairs.ABExpEntry.ofItem(value)));
                        }
                    }
                }
                // Nothing is written before this point, so any earlier FALSE return leaves the
                // stored data untouched.
                saveData(entries, deletedKeys, expEntity, changedKeys);
            } catch (Exception e) {
                Logger.error(ABExpWorker.TAG, "setResult save failed: " + e.getMessage(), e);
                return new Pair<>(Boolean.FALSE, "save exception");
            }
            Logger.infoFormat(ABExpWorker.TAG, "Monica version upgrade to %s", expEntity.expVer);
            // Version, uid and digest are stored only after saveData succeeds; an exception in
            // saving returns FALSE above and leaves the old version in place.
            ABExpWorker.this.saveMonicaVersion(expEntity.expVer);
            Logger.info(ABExpWorker.TAG, "onLoggingChanged uid: " + this.uid + " provideUid1111111:" + RemoteConfig.getProvider().getUserId());
            ConfigInitializer.getDelegateSupplier().putString("ab_exp_worker_data_uid", this.uid);
            ConfigInitializer.getDelegateSupplier().putString("exp_ab_digest", expEntity.digest);
            ABExpWorker.context.getEventDispatcher().dispatch(new VerConsumer(String.valueOf(expEntity.expVer), 3));
            disPatchChangeKey(changedKeys, curVersion, expEntity);
            ABExpWorker.this.updateManagerSupplier.get().updateAllLocalProperties(UpdateManager.ResourceType.MONICA);
            // Clears the flag that onExpEncryptDisabled sets, since a full update has now been
            // saved.
            ConfigInitializer.getDelegateSupplier().putBoolean("ab_exp_update_flag", false);
            UpdateReporter.reportSaveSuccess(false, waitMillis, requestStartMillis, taskStartMillis, requestCostMillis, elapsedRealtime, curVersion, expEntity.expVer, expEntity.diffTag, this.mType, isRetry);
            reportUpgrade();
            Logger.info(ABExpWorker.TAG, "onLoggingChanged uid: " + this.uid + " provideUid:" + RemoteConfig.getProvider().getUserId());
            return new Pair<>(Boolean.TRUE, "success");
        }

        /**
         * Decides whether the given task supersedes this one. A null or immediate task always
         * does. A delayed task does only when both versions are positive and its version is
         * larger, so a delayed notice for an equal or older version leaves this task running.
         */
        @Override
        public boolean cancel(CancellableTaskHolder.Task task) {
            boolean shouldCancel;
            NewABTask newABTask = (NewABTask) task;
            if (newABTask != null && !newABTask.immediate) {
                shouldCancel = false;
            } else {
                shouldCancel = true;
            }
            if (shouldCancel) {
                Logger.info(ABExpWorker.TAG, "cancel pre delay NewABTask due to nextTask is immediate");
            } else {
                Long nextVer = newABTask.newVer;
                if (nextVer != null && this.newVer != null && nextVer.longValue() > 0 && this.newVer.longValue() > 0 && newABTask.newVer.longValue() > this.newVer.longValue()) {
                    Logger.infoFormat(ABExpWorker.TAG, "cancel pre delay NewABTask due to nextTask has larger version %s, preVer: %s", newABTask.newVer, this.newVer);
                    shouldCancel = true;
                }
            }
            if (shouldCancel) {
                // Whatever stage is current is cancelled: a scheduled future without interrupting
                // it, or an in-flight QuickCall. Leaving null stops run and start from moving on.
                Object andSet = getAndSet(null);
                if (andSet instanceof ScheduledFuture) {
                    ((ScheduledFuture) andSet).cancel(false);
                } else if (andSet instanceof QuickCall) {
                    ((QuickCall) andSet).cancel();
                }
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            Object state;
            // wait until start() has replaced the initial marker with the scheduled future
            do {
                state = get();
            } while (state == NewABTask.class);
            // Null means the task was cancelled before it ran.
            if (state != null) {
                Pair<FileChannel, FileLock> lockPair = null;
                boolean switchOn = ControlCenterHolder.getControlCenter().isSwitchOn("titan_update_exp_switch_5580");
                // The lock is taken only when the control-center switch is on, and the chosen
                // mechanism must match the one finishTask uses to release it.
                if (switchOn) {
                    if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                        ABExpWorker.this.updateLock.createProcessLock();
                    } else {
                        lockPair = ProcessLockInfoUtil.createProcessLock("exp_ab_update");
                    }
                }
                long curVersion = ABExpWorker.this.getCurVersion();
                Long version = this.newVer;
                // Skips the request when the stored version already reached the target, for
                // example after another task finished first.
                if (version != null && curVersion >= version.longValue()) {
                    Logger.warn(ABExpWorker.TAG, "update ab curVer: " + curVersion + " newVer: " + this.newVer);
                    finishTask(switchOn, lockPair);
                    return;
                }
                Long targetVersion = this.newVer;
                ReportUtils.reportExpTitanUpdate(curVersion, targetVersion == null ? 0L : targetVersion.longValue());
                ExpValueDigestConfigInfo expValueByConfig = getExpValueByConfig();
                long configExpVer = expValueByConfig != null ? expValueByConfig.expVer : 0L;
                // The digest config's version is sent with the request; the retry path sends 0
                // instead.
                QuickCall createExperimentCall = ConfigHttpHelper.createExperimentCall(ABExpWorker.this.requestSupplier, this.mForceUpdateKeys, curVersion, false, configExpVer, ABExpWorker.context);
                // Fails if cancel ran after the state was read; the lock is then released without
                // making the request.
                if (compareAndSet(state, createExperimentCall)) {
                    Logger.info(ABExpWorker.TAG, "start update Monica from remote");
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Time spent between building the task and starting the request, passed on for
                    // reporting.
                    long waitMillis = elapsedRealtime - this.mReportStartTime;
                    Logger.info(ABExpWorker.TAG, "request network shouldExpConfigCheck is true");
                    executeCall(createExperimentCall, curVersion, waitMillis, elapsedRealtime, lockPair, switchOn, false, "");
                } else {
                    finishTask(switchOn, lockPair);
                }
            }
        }

        /**
         * The manager returns a pair whose second part lists the changed keys, which are appended
         * for dispatch.
         */
        private void saveData(Map<String, String> entries, Set<String> deletedKeys, ExpEntity expEntity, List<String> changedKeys) {
            Pair saveAbExp = ABExpWorker.context.getAbExpManager().respondMigrateHandle(false, entries, deletedKeys, expEntity.diffTag, true);
            changedKeys.addAll((Collection) saveAbExp.second);
            Logger.warn(ABExpWorker.TAG, "exp ab mmkv: " + saveAbExp.first);
        }

        /**
         * The state starts as the class marker that start and run wait on. The delay is computed
         * here, on the caller's thread, which may load the delay config; the test item is captured
         * before the update so reportUpgrade can compare against it.
         */
        NewABTask(Long newVer, List<String> forceUpdateKeys, boolean delayed, String uid, String type) {
            super(NewABTask.class);
            this.newVer = newVer;
            this.uid = uid;
            this.mForceUpdateKeys = forceUpdateKeys;
            this.mType = type;
            this.mReportStartTime = SystemClock.elapsedRealtime();
            this.immediate = !delayed;
            this.toSleepSec = getDelayTime(delayed, newVer);
            if (ABExpWorker.this.monitorUpgradeSupplier.get().booleanValue()) {
                this.preTestItem = getTestAbExpItem();
            }
        }

        /**
         * The response's cfgTag marks values that must be resolved through the digest lookup
         * config.
         */
        private boolean isSupportExpValueByConfig(ExpEntity expEntity) {
            return expEntity.cfgTag;
        }

        /**
         * Returns the current item stored for the package's monitor test key, or null.
         */
        private ABExpPairs.ABExpItem getTestAbExpItem() {
            Supplier<ABExpPairs.ABExpEntry> supplier = ABExpWorker.context.getAbExpManager().getAbValue(Foundation.instance().appTools().packageName() + ".monica_monitor_upgrade_test_monica_key");
            if (supplier != null && supplier.get() != null) {
                return supplier.get().item;
            }
            return null;
        }

        /**
         * Compares JSON of the monitor test item before and after the update and reports event
         * 10145 only when it changed; an absent item counts as an empty string.
         */
        private void reportUpgrade() {
            if (!ABExpWorker.this.monitorUpgradeSupplier.get().booleanValue()) {
                return;
            }
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(null).get();
            String preJson = this.preTestItem != null ? gson.toJson(this.preTestItem) : "";
            ABExpPairs.ABExpItem testAbExpItem = getTestAbExpItem();
            String curJson = testAbExpItem != null ? gson.toJson(testAbExpItem) : "";
            if (!ObjectUtils.areEqual(preJson, curJson)) {
                Logger.infoFormat(ABExpWorker.TAG, "Test monica monitor key changes from %s to %s", preJson, curJson);
                HashMap params = new HashMap(4);
                params.put("key", Foundation.instance().appTools().packageName() + ".monica_monitor_upgrade_test_monica_key");
                params.put("value", curJson);
                params.put("new_sdk", String.valueOf(ABExpWorker.this.updateManagerSupplier.get().isMonicaEnabled()));
                params.put("time", String.valueOf(System.currentTimeMillis()));
                params.put("resource_type", "monica");
                RemoteConfig.getProvider().reportEvents(10145L, null, params, null);
            }
        }

        /**
         * Sends an immediate report with the change count, both versions and the total key length.
         */
        private void reportChangeKey(int changeKeySize, long oldVersion, long newVersion, long keyDataSize, boolean switchOpen) {
            HashMap tags = new HashMap();
            tags.put("type", "exp_ab_change_key");
            tags.put("is_switch_open", "" + switchOpen);
            HashMap values = new HashMap();
            values.put("ab_change_key_size", Long.valueOf(changeKeySize));
            values.put("exp_ab_old_version", Long.valueOf(oldVersion));
            values.put("exp_ab_new_version", Long.valueOf(newVersion));
            values.put("key_data_size", Long.valueOf(keyDataSize));
            ReportUtils.reportImmediately(10675L, tags, null, values);
        }

        /**
         * The retry passes the retry flag and a config version of 0, and executeCall is told it is
         * a retry so it will not retry again.
         */
        private void retryRequest(long curVersion, long waitMillis, long requestStartMillis, Pair<FileChannel, FileLock> lockPair, boolean lockEnabled, String retryReason) {
            executeCall(ConfigHttpHelper.createExperimentCall(ABExpWorker.this.requestSupplier, this.mForceUpdateKeys, curVersion, true, 0L, ABExpWorker.context), curVersion, waitMillis, requestStartMillis, lockPair, lockEnabled, true, retryReason);
        }

        /**
         * Schedules run after toSleepSec only while the state is still the marker and the worker
         * is enabled. If cancel cleared the marker in between, compareAndSet fails and the fresh
         * future is cancelled; run spins on the marker because a zero delay can start it before
         * the future is stored.
         */
        @Override
        public void start(CancellableTaskHolder cancellableTaskHolder) {
            if (ABExpWorker.this.enabled && NewABTask.class == get()) {
                Logger.infoFormat(ABExpWorker.TAG, "enqueue Monica task. sleepSec: %d", Long.valueOf(this.toSleepSec));
                ScheduledFuture scheduleTask = ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#AbExpWorkStart", this, this.toSleepSec, TimeUnit.SECONDS);
                if (!compareAndSet(NewABTask.class, scheduleTask)) {
                    scheduleTask.cancel(false);
                }
            }
        }
    }

    /**
     * Gson model of the experiment response; nullable maps are replaced with empty ones in
     * setResult before use.
     */
    private static class ExpEntity {

        @SerializedName("digest")
        @Nullable
        private String digest;

        @SerializedName("diff_tag")
        private boolean diffTag;

        @SerializedName("exp_ver")
        private long expVer;

        @SerializedName("cfg_tag")
        private boolean cfgTag;

        @SerializedName("p")
        @Nullable
        private String payload;

        @SerializedName("ps")
        @Nullable
        private Map<String, Map<String, List<String>>> pairMap;

        @SerializedName("ks")
        @Nullable
        private Map<String, ABExpPairs.ABExpItem> keyItems;
    }
}
