/*
 * Keeps remote configuration values in memory caches backed by a persistent key-value store, and
 * answers lookups from them. Lookups go through get, which chooses between the preset cache and
 * the store depending on whether remote config is ready and how the cvv session compares with the
 * app version; when store reads have recorded errors, it uses a local config file instead. Writes
 * come from mergeConfigBytes, initCacheFromBytes and checkMmkvCompleteness, and all of them end in
 * the synchronized saveToKv. saveToKv drops stale keys, writes changed values and judges success
 * by key counts. The cacheReady, kvReady and fileDataLoaded flags also serve as monitors that hold
 * readers back while caches are swapped, the async save runs or the file loads.
 */
package xmg.mobilebase.arch.config.base.newstartup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config5.ConfigErrorReporter;
import app.config5.KeyValueStore;
import app.config8.LocalConfigFile;
import app.remoteconfig2.RemoteConfigReporter;
import configstore.ConfigKvStore;
import remoteconfig2.ConfigUtils;
import remoteconfig2.RemoteConfigSwitches;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig.ReportUtils;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.base.bean.FullValue;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.MMKVFileErrorHelper;
import xmg.mobilebase.arch.config.internal.MMKVWriteReadRecord;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Implements ConfigKvStore: the public entry points are get, mergeConfigBytes, initCacheFromBytes,
 * checkMmkvCompleteness, clear and setColdStartSaved.
 */
public class ConfigKvMap implements ConfigKvStore {
    /**
     * Working cache for lookups after remote config is ready. mergeConfigBytes, loadFileData and
     * checkMmkvCompleteness replace it with a new map under the cacheReady monitor. loadFromKv
     * adds entries to it, and clearCache empties it in place.
     */
    private ConcurrentHashMap<String, FullValue> cache = new ConcurrentHashMap<>();
    /**
     * Filled once by the initCacheFromBytes task with entries flagged as preset. get reads it only
     * while remote config is not yet ready.
     */
    private ConcurrentHashMap<String, FullValue> presetCache = new ConcurrentHashMap<>();
    /**
     * Taken once at construction. The save paths and checkMmkvCompleteness use this field
     * directly, while loadFromKv, getAllConfigs and clear reach it through getKvAwait.
     */
    private final KeyValueStore kvStore = RemoteConfig.getProvider().getCachedStore(MMKV_FILE_NAME, true).get();
    /**
     * The initial supplier and the one swapped in after the async save both return kvStore. Reads
     * reach it only through getKvAwait, which can first wait for that save.
     */
    private Supplier<KeyValueStore> kvSupplier = this::getKvInstance;

    private static final String MMKV_FILE_NAME = "mango-config-kv";
    private static final String TAG = "RemoteConfig.ConfigKvMap";
    private static final String SAVE_CONFIG_PROCESS_LOCK_KEY = "save_config_to_mmkv";
    private static final String UPDATE_CONFIG_TIME =  "updateConfigTime";
    private static final String SAVE_CONFIG_STATUS = "save_config_status";
    /**
     * Snapshot of the shared update-time entry. getFromKvMap compares it with the current stored
     * value to tell that configs were rewritten elsewhere, and then clears the cache.
     */
    private String lastUpdateConfigTime = ConfigInitializer.getDelegateSupplier().get(UPDATE_CONFIG_TIME, "");

    private final Object clearLock = new Object();
    private final Object saveLock = new Object();

    /**
     * Raised by the async save task or by setColdStartSaved. Once raised, a later cold-start check
     * save returns early and only reports.
     */
    private AtomicBoolean coldStartSaved = new AtomicBoolean(false);

    /**
     * True after loadFileData has tried the local file once, even when that file was empty. This
     * limits the file to one read until resetFileDataLoaded or setSaveFailed lowers the flag
     * again. The object is also the monitor for that load.
     */
    private final AtomicBoolean fileDataLoaded = new AtomicBoolean(false);

    /**
     * Set after a failed save. It is cleared by the next successful save or by the success
     * broadcast from another process. While it is set, a successful save also reports and
     * broadcasts.
     */
    private boolean mmkvCheckFailed = false;
    private boolean checkListenerRegistered = false;

    /**
     * Set by mergeConfigBytes so that the next getFromKvMap keeps the freshly installed cache
     * instead of clearing it on an update-time mismatch.
     */
    private boolean justUpdated = false;

    /**
     * Raised at the start of each non-empty save. The shown code lowers it only in
     * handleSaveFailure, and only when RemoteConfig.isEnabled(2) is false.
     */
    private boolean saving = false;
    private boolean localDataLoaded;

    /**
     * Both flags start true, so readers take the lock-free path until initCacheFromBytes or
     * saveToKvAsync lowers one of them.
     */
    private final AtomicBoolean cacheReady = new AtomicBoolean(true);
    private final AtomicBoolean kvReady = new AtomicBoolean(true);
    /**
     * Counted down once, by the first finished async save. After that, any await on it returns at
     * once.
     */
    private final CountDownLatch kvReadyLatch = new CountDownLatch(1);
    private final Object stateLock = new Object();
    /**
     * Latched to true once RemoteConfig reports ready. isConfigUpdated keeps polling until then
     * and never sets it back to false.
     */
    private boolean configUpdated;
    /**
     * Used in place of ProcessLockInfoUtil for the cross-process save lock whenever
     * isFixChannelCloseYyb is on.
     */
    private FileLockHelper fileLockHelper = new FileLockHelper(SAVE_CONFIG_PROCESS_LOCK_KEY);

    /**
     * 标识是否已经上报过首次解析结果
     */
    private AtomicBoolean firstParseReported = new AtomicBoolean(false);

    public ConfigKvMap() {
        // Reads readiness once here. If it is not ready yet, get re-polls it through
        // isConfigUpdated on every call until it flips.
        configUpdated = app.config5.RemoteConfig.getInstance().isReady();
    }

    /**
     * Returns the store straight away when no async save is pending. Otherwise it waits on
     * kvReadyLatch for up to 5 seconds on the main thread and without limit elsewhere. After a
     * timeout the store is still returned, even if the save has not finished.
     */
    private KeyValueStore getKvAwait() {
        if(kvReady.get()) {
            return kvSupplier.get();
        } else {
            try {
                if(ConfigUtils.isMainThread()) {
                    // A timeout makes await return false rather than throw, so execution simply
                    // falls through to the supplier. Only interruption or another exception
                    // reaches the catch block.
                    kvReadyLatch.await(5, TimeUnit.SECONDS);
                } else {
                    kvReadyLatch.await();
                }
            } catch (Exception e) {
                Logger.e(TAG, "getKv exception: ", e);
                ConfigErrorReporter.reportSimple(ErrorCode.GetConfigKVFailed.code, "getKv exception");
            }
            return kvSupplier.get();
        }
    }

    /**
     * 从 MMKV 中读取.
     *
     * @param key 目标 KEY
     * @return 对应 value; 若对应值  为 null.
     */
    @Nullable
    private FullValue loadFromKv(String key) {
        // Error info recorded for this store file outlives this call. Once present, every read
        // skips the store and is served from the local file data that loadFileData puts into
        // cache.
        boolean isMMKVError = hasMmkvError();
        String text = null;
        boolean isFromFile = false;
        // With the switch off, a plain get is used and read failures cannot be detected here. The
        // file path is then taken only if error info was already recorded, for example by a failed
        // write.
        if(!RemoteConfigSwitches.isMmkvErrorBottomSwitch()) {
            text = getKvAwait().get(key, null);
        } else {
            if(!isMMKVError) {
                // With the switch on and no recorded error, the decode reports a status. A failed
                // decode records error info, so later reads go straight to the file path.
                ConfigState<String> state  = getKvAwait().decodeStringWithCode(key, null);
                if(!state.isSuccess()) {
                    Logger.d(TAG, "getNewFromKv failed key: " + key + " code: " + state.getCode());
                    isMMKVError = true;
                    isFromFile = true;
                    MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_FILE_NAME, 4);
                } else {
                    MMKVWriteReadRecord.updateReadRecord(MMKV_FILE_NAME, true, false,
                            false);
                    text = state.getValue();
                }
            }
        }
        // On the error path the value is not parsed from text. loadFileData may replace cache with
        // the file contents, and the key is then looked up there; if the file was already loaded,
        // the existing cache is used as is.
        if(isMMKVError) {
            synchronized (fileDataLoaded) {
                MMKVWriteReadRecord.updateReadRecord(MMKV_FILE_NAME, false, fileDataLoaded.get(),
                        localDataLoaded);
            }
            loadFileData(isFromFile);
            FullValue value = getCache().get(key);
            Logger.verbose(TAG, "getNewFromKv  isMMKVError data: " + value + "  key: " + key);
            return value;
        }
        try {
            // A missing or empty string means no value and is not cached, so every later lookup of
            // this key queries the store again.
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            long startParse = SystemClock.elapsedRealtime();
            FullValue v = GsonUtil.fromJsonClass(text, FullValue.class);
            // Timing is recorded for the first key whose parse call returns, even if it returns
            // null. A parse that throws is not recorded.
            if(!firstParseReported.get()) {
                PerformanceTracker.record("parse_first_config_json_" + key, startParse);
                firstParseReported.set(true);
            }
            if (v != null) {
                // Caching here lets getFromKvMap answer this key from memory next time.
                getCache().put(key, v);
            }
            return v;
        } catch (Throwable t) {
            Logger.d(TAG, "getFromKv fail. key: " + key + " : " +  text);
            return null;
        }
    }

    /**
     * 仅从缓存中读取. 若 cache 中无数据, 则会尝试从 MMKV 中读取.
     *
     * @param key 目标 key.
     * @return 对应 value; 若对应值 为 null.
     */
    @Nullable
    private FullValue getFromKvMap(String key) {
        // The switch is read once up front so that the clear below resets the file-loaded flag
        // only when error handling is on.
        boolean oldMMKVError = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        // Cross-process change detection runs only when a process lock is in use or the local
        // switch is off. Example: the snapshot is "A" and the store now holds "B" with justUpdated
        // false, so the cache is cleared and the snapshot becomes "B". The next call sees equal
        // values and keeps its cache.
        if (ControlCenterHolder.getControlCenter().useProcessLock() ||
                ! ConfigUtils.isLocalSwitchOn()) {
            String newUpdateTime = ConfigInitializer.getDelegateSupplier().get(UPDATE_CONFIG_TIME, "");
            synchronized (clearLock) {
                // justUpdated is consumed on this call whether or not the times differ. Only the
                // first check after a merge is suppressed.
                if (!justUpdated && !TextUtils.equals(newUpdateTime, lastUpdateConfigTime)) {
                    Logger.i(TAG, "getFromKvMap clear key: " + key);
                    clearCache(oldMMKVError);
                } else {
                    justUpdated = false;
                }
                lastUpdateConfigTime = newUpdateTime;
            }
        }
        // A cache hit returns at once. A miss falls through to loadFromKv, which may fill the
        // cache.
        FullValue v = getCache().get(key);
        if (v == null) {
            return loadFromKv(key);
        }
        return v;
    }

    /**
     * While cacheReady is lowered, the init task holds the cacheReady monitor while it parses.
     * Entering the monitor here makes the reader wait for that task before reading the field.
     */
    private ConcurrentHashMap<String, FullValue> getPresetCache() {
        if(cacheReady.get()) {
            return presetCache;
        } else {
            synchronized (cacheReady) {
                return presetCache;
            }
        }
    }

    /**
     * 将 value 存入 MMKV 中.
     *
     * @param key key
     * @param value value
     * @return 错误码, 成功为 0
     */
    private int saveKeyValue(String key, String value, boolean isRetry) {
        // Writes directly to kvStore with a status code and records the write. A -100 code is
        // returned without a retry, and any other failure is tried once more with isRetry true.
        // Example: the first attempt fails, the retry succeeds, and 0 is returned; if the retry
        // also fails, the retry's code is returned.
        ConfigState<Boolean> state = kvStore.encodeStringWithCode(key, value);
        MMKVWriteReadRecord.updateWriteRecord(MMKV_FILE_NAME, state, isRetry);
        if(state.getCode() == -100) {
            return -100;
        }
        if (!state.isSuccess()) {
            Logger.i(TAG, "saveToKv key:" + key + " is not success, code: " + state.getCode() + " isRetry: " + isRetry);
            int code = state.getCode();
            if(isRetry) {
                return code;
            } else {
                return saveKeyValue(key, value, true);
            }
        }
        return 0;
    }

    @Override
    public Set<String> mergeConfigBytes(byte[] bytes) {
        // The old snapshot must be read before saveToKv overwrites the store. Done afterwards, the
        // comparison below would compare the new map with itself and report no changed keys.
        // Loading the old values also fills the current cache, which is replaced on the next
        // lines.
        Map<String, FullValue> oldConfig = getAllConfigs();
        Map<String, FullValue> map = ConfigUtils.parseConfigMap(bytes);
        synchronized (cacheReady) {
            cacheReady.set(false);
            // A copy is installed under the monitor so that readers blocked in getCache see the
            // complete new map.
            cache = new ConcurrentHashMap<>(map);
            cacheReady.set(true);
        }
        // An empty parse result makes saveToKv clear the whole store. This call blocks while
        // another save holds the instance monitor.
        saveToKv(map, false, false);
        // Set after the save so the next getFromKvMap keeps the cache installed here, even if the
        // stored update time no longer matches the snapshot.
        justUpdated = true;
        return ConfigUtils.findChangedConfigKeys(oldConfig, map);
    }

    /**
     * Double-checked load: the unsynchronized check skips the monitor once the file has been
     * handled, and the second check stops a thread that waited behind the loader from reading the
     * file again.
     */
    private void loadFileData(boolean isRetry) {
        if(fileDataLoaded.get()) {
            return;
        }
        synchronized (fileDataLoaded) {
            if(fileDataLoaded.get()) {
                return;
            }
            Logger.i(TAG, "loadFileData start load data");
            byte[] localData = LocalConfigFile.getInstance().loadData(true);
            // A missing or empty file still marks the load as done, so it is not retried until a
            // reset; the cache is left untouched.
            if(localData == null || localData.length <=0) {
                setLocalDataLoaded(false);
                fileDataLoaded.set(true);
                MMKVWriteReadRecord.reportLoadDataStatus(MMKV_FILE_NAME, false, "local config no data", isRetry, true);
                return;
            }
            Map<String, FullValue> map = ConfigUtils.parseConfigMap(localData);
            // Bytes that parse to no entries are treated like an empty file.
            if(map.isEmpty()) {
                setLocalDataLoaded(false);
                fileDataLoaded.set(true);
                MMKVWriteReadRecord.reportLoadDataStatus(MMKV_FILE_NAME, false, "parse local config empty", isRetry, false);
                return;
            }
            MMKVWriteReadRecord.reportLoadDataStatus(MMKV_FILE_NAME, true, "", isRetry, false);
            synchronized (cacheReady) {
                cacheReady.set(false);
                // The file contents replace the whole cache, dropping anything loadFromKv cached
                // before.
                cache = new ConcurrentHashMap<>(map);
                cacheReady.set(true);
            }
            Logger.i(TAG, "loadFileData cache size: " + cache.size());
            setLocalDataLoaded(true);
            fileDataLoaded.set(true);
        }
        Logger.i(TAG, "loadFileData end load data");
    }

    /**
     * Registers once per instance. If registration throws, the flag stays false and the next
     * failed save tries again.
     */
    private void registerCheckListener() {
        if(checkListenerRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        Context context = Foundation.instance().app();
        intentFilter.addAction(context.getPackageName() + ".config_check");
        try {
            // The action is built from the package name exactly as in sendSuccessBroadcast, so
            // another process's successful save reaches this receiver.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isSuccess = intent.getBooleanExtra("check_mmkv_success", false);
                    Logger.i(TAG, "registerCheckListener isSuccess: " + isSuccess);
                    // Only a true extra clears the flag. A missing or false extra leaves the
                    // failure state in place.
                    if(isSuccess) {
                        mmkvCheckFailed = false;
                    }
                }
            }, intentFilter);
            checkListenerRegistered = true;
        } catch (Throwable e) {
            Logger.e(TAG, "registerCheckListener exception: ", e);
        }
    }

    /**
     * Called from saveToKv's success branch when an earlier save had failed or a cold-start check
     * wrote data. It reports ConfigMMKVError tagged with both flags.
     */
    private void saveFailedReport(boolean isRetry, boolean isColdStartCheck) {
        Map<String, String> strMap = new HashMap<>();
        strMap.put("is_retry", "" + isRetry);
        strMap.put("is_cold_start_check", "" + isColdStartCheck);
        Logger.i(TAG, "saveFailedReport strMap: " + strMap);
        ConfigErrorReporter.reportError(ErrorCode.ConfigMMKVError.code,
                "fail update success", "", strMap);
    }

    /**
     * Called only when the error switch is off. A first failure records status "-1", saves again
     * at once through retrySave and then releases the lock. A failed retry registers the listener
     * and raises mmkvCheckFailed instead of retrying again.
     */
    private void handleSaveFailure(boolean isRetry, Map<String, FullValue> map,
                                   boolean isColdStartCheck, boolean isLockKey,
                                   Pair<FileChannel, FileLock> fileLockInfo) {
        if (isRetry) {
            // 注册广播.
            registerCheckListener();
            mmkvCheckFailed = true;
            if(!isColdStartCheck && !RemoteConfigSwitches.isFixChannelCloseYyb()) {
                ProcessLockInfoUtil.releaseProcessLockIf(isLockKey, fileLockInfo);
            }
        }
        Logger.i(TAG, "saveToKv mmkv failed isRetry: " + isRetry);
        if (!isRetry) {
            ConfigInitializer.getDelegateSupplier().putString(SAVE_CONFIG_STATUS, "-1");
            // retrySave re-enters the synchronized saveToKv from the thread already holding its
            // monitor. Java monitors are reentrant, so it does not deadlock.
            retrySave(map, isColdStartCheck);
            if(!isColdStartCheck) {
                Logger.i(TAG, "retrySave mmkv release lock isSuccess: "
                        + (RemoteConfigSwitches.isFixChannelCloseYyb() ?
                        fileLockHelper.releaseLock() :
                        ProcessLockInfoUtil.releaseProcessLockIf(isLockKey, fileLockInfo)));
            }
        }
        // saving is reset only when RemoteConfig.isEnabled(2) is false. Otherwise it stays raised
        // after a failure.
        synchronized (stateLock) {
            if(!RemoteConfig.isEnabled(2)) {
                saving = false;
            }
        }
    }

    /**
     * Sends the config size, the store key count and the number of written entries to both report
     * channels, tagged with the retry and cold-start flags.
     */
    private void saveCmtReport(long  oldNum, long  newNum,
                               long  writeNum, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("update_config_size", oldNum);
        longMap.put("mmkv_size", newNum);
        longMap.put("write_size", writeNum);
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("is_retry", "" + isRetry);
        stringMap.put("is_cold_start_check", "" + isColdStartCheck);
        stringMap.put("type", "save_config_report");
        Logger.i(TAG, "saveCmtReport longMap: " + longMap + " tagMap: " + stringMap);
        ReportUtils.reportImmediately(11096L, stringMap, null, longMap);
        ReportUtils.reportImmediatelyPmm(20013L, stringMap, null, longMap);
    }

    private void saveFailedCmtReport(long  oldNum, long  newNum,
                                     long  writeNum, boolean isRetry, boolean isColdStartCheck) {
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("update_config_size", oldNum);
        longMap.put("mmkv_size", newNum);
        longMap.put("write_size", writeNum);
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("is_retry", "" + isRetry);
        stringMap.put("is_cold_start_check", "" + isColdStartCheck);
        String tagWriteNum = "";
        // Zero-pads to at least four digits. For example 7 becomes "0007", 42 becomes "0042", 999
        // becomes "0999", and 12345 stays "12345".
        if(writeNum < 10) {
            tagWriteNum = "000" + writeNum;
        } else if(writeNum < 100) {
            tagWriteNum = "00" + writeNum;
        } else if(writeNum < 1000) {
            tagWriteNum = "0" + writeNum;
        } else {
            tagWriteNum = "" + writeNum;
        }
        stringMap.put("tag_write_size", tagWriteNum);
        stringMap.put("type", "save_failed_config_report");
        Logger.i(TAG, "saveFailedCmtReport longMap: " + longMap + " tagMap: " + stringMap);
        ReportUtils.reportImmediately(11096L, stringMap, null, longMap);
        ReportUtils.reportImmediatelyPmm(20013L, stringMap, null, longMap);
    }

    /**
     * Synchronized on the instance, so saves in one process run one at a time; the file lock below
     * covers other processes. A null or empty map clears the store and returns with no status,
     * report or lock changes.
     */
    private synchronized void saveToKv(Map<String, FullValue> map, boolean isRetry, boolean isColdStartCheck) {
        if (map == null || map.size() <= 0) {
            kvStore.clear();
        } else {
            // The async startup save already wrote the configs, so a later cold-start check only
            // reports and returns. This works because both saves take this monitor.
            if(coldStartSaved.get() && isColdStartCheck) {
                Logger.i(TAG, "saveToKv cold start has update success");
                reportColdStartNoCheck(false);
                return;
            }
            synchronized (stateLock) {
                saving = true;
            }
            Pair<FileChannel, FileLock> fileLockInfo = null;
            boolean isUseProcessLock = ControlCenterHolder.getControlCenter()
                    .useProcessLock();
            // Only ordinary saves take the blocking process lock. A cold-start check runs under
            // the non-blocking lock taken in checkMmkvCompleteness.
            if(isUseProcessLock && !isColdStartCheck) {
                if(!RemoteConfigSwitches.isFixChannelCloseYyb()) {
                    fileLockInfo = ProcessLockInfoUtil.createProcessLock(SAVE_CONFIG_PROCESS_LOCK_KEY);
                } else {
                    fileLockHelper.createProcessLock();
                }
            }
            // Status "0" marks a save in progress. It becomes "1" on success and "-1" on failure,
            // and checkMmkvCompleteness treats anything other than "1" as needing a check.
            ConfigInitializer.getDelegateSupplier().putString(SAVE_CONFIG_STATUS, "0");
            // Keys missing from the new map are removed first, so the key count afterwards matches
            // the map size only when every new key was written.
            String[] keys = kvStore.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    if (key != null && !map.containsKey(key)) {
                        kvStore.remove(key);
                        Logger.verbose(TAG, "remove key: " + key);
                    }
                }
            }
            boolean isMMKVError = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
            int writeNum = 0;
            int code = 0;
            Set<String> codeSet = new HashSet<>();
            // Entries whose serialized JSON equals the stored string are skipped, so writeNum
            // counts only changed entries.
            for (Map.Entry<String, FullValue> entry : map.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String key = entry.getKey();
                FullValue v = entry.getValue();
                if (key == null || v == null) {
                    continue;
                }
                String newVal = GsonUtil.toJson(v);
                String oldVal = kvStore.get(key, null);
                if (Objects.equals(newVal, oldVal)) {
                    continue;
                }
                // With the error switch off, putString gives no status and the code is always 0.
                // With it on, the code comes from saveKeyValue.
                code = saveSingleKv(key, newVal, isMMKVError);
                if(code != 0) {
                    codeSet.add(String.valueOf(code));
                }
                // A -100 code stops the loop. The remaining entries and this one are not counted
                // in writeNum.
                if(-100 == code) {
                    break;
                }
                writeNum ++;
            }
            MMKVWriteReadRecord.reportWriteErrorCodes(MMKV_FILE_NAME, codeSet);
            MMKVWriteReadRecord.reportWrite(MMKV_FILE_NAME);
            // Success is judged by key counts alone. Example: the map has 120 entries and the
            // store had 130 keys, 15 of them stale, so 115 remain after removal; 5 new keys
            // written give 120, which counts as success. A missed new key would leave 119, which
            // takes the failure branch.
            String[] nowKeys = kvStore.getAllKeys();
            int nowKeyLen = nowKeys == null ? 0 : nowKeys.length;
            int configLen = map.size();
            saveCmtReport(configLen, nowKeyLen, writeNum, isRetry, isColdStartCheck);
            MMKVWriteReadRecord.reportWrite(MMKV_FILE_NAME);
            Logger.i(TAG, "saveToKv mmkv writeKvNum: " + writeNum
                    +  " configSize: " + configLen + " mmkv size: " + nowKeyLen);
            // 以 key 的数量是否一致判断写入是否成功
            if (configLen == nowKeyLen) {
                Logger.i(TAG, "saveToKv mmkv success");
                ConfigInitializer.getDelegateSupplier().putString(SAVE_CONFIG_STATUS, "1");
                MMKVFileErrorHelper.getInstance().removeErrorInfo(MMKV_FILE_NAME);
                // Another process may have raised its failure flag, so a success after an earlier
                // failure, or during the cold-start check, is broadcast to let it clear the flag.
                if (mmkvCheckFailed || isColdStartCheck) {
                    Logger.i(TAG, "saveToKv mmkv success, isColdStartCheck: " + isColdStartCheck);
                    saveFailedReport(isRetry, isColdStartCheck);
                    sendSuccessBroadcast();
                }
                mmkvCheckFailed = false;
                if(!isColdStartCheck) {
                    Logger.i(TAG, "saveToKv mmkv release lock isSuccess: "
                            + (RemoteConfigSwitches.isFixChannelCloseYyb() ?
                            fileLockHelper.releaseLock() :
                            ProcessLockInfoUtil.releaseProcessLockIf(isUseProcessLock, fileLockInfo)));
                }
            } else {
                MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_FILE_NAME, 0);
                saveFailedCmtReport(configLen, nowKeyLen, writeNum, isRetry, isColdStartCheck);
                // With the error switch on, a failure is recorded without a retry, and reads
                // switch to the local file. With it off, handleSaveFailure retries once.
                if (isMMKVError) {
                    setSaveFailed(isColdStartCheck, isUseProcessLock, fileLockInfo);
                } else {
                    handleSaveFailure(isRetry, map, isColdStartCheck, isUseProcessLock, fileLockInfo);
                }
            }
        }
    }

    /**
     * Sent only to this app's own package, with the same action registerCheckListener listens for.
     * Send errors are logged and otherwise ignored.
     */
    private void sendSuccessBroadcast() {
        try {
            Context context = Foundation.instance().app();
            String action = context.getPackageName() + ".config_check";
            Logger.i(TAG, "sendSuccessBroadCast");
            context.sendBroadcast(new Intent()
                    .setAction(action)
                    .setPackage(context.getPackageName())
                    .putExtra("check_mmkv_success", true));

        } catch (Exception e) {
            Logger.e(TAG, "sendSuccessBroadCast exception", e);
        }
    }

    /**
     * The reset applies only with error handling on, so that the next error-path read loads the
     * local file again after the cache was cleared.
     */
    private void resetFileDataLoaded(boolean isMMKVError) {
        if(!isMMKVError) {
            return;
        }
        synchronized (fileDataLoaded) {
            fileDataLoaded.set(false);
        }
    }

    /**
     * Failure path used when the error switch is on. It lowers fileDataLoaded so that reads reload
     * from the local file, raises mmkvCheckFailed with the listener registered, releases the lock
     * and records status "-1".
     */
    private void setSaveFailed(boolean isColdStartCheck, boolean isUseProcessLock,
                               Pair<FileChannel, FileLock> fileLockInfo) {
        synchronized (fileDataLoaded) {
            fileDataLoaded.set(false);
        }
        registerCheckListener();
        mmkvCheckFailed = true;
        if(!isColdStartCheck) {
            Logger.i(TAG, "setSaveFailed mmkv release lock isSuccess: "
                    + (RemoteConfigSwitches.isFixChannelCloseYyb() ?
                    fileLockHelper.releaseLock() :
                    ProcessLockInfoUtil.releaseProcessLockIf(isUseProcessLock, fileLockInfo)));
        }
        ConfigInitializer.getDelegateSupplier().putString(SAVE_CONFIG_STATUS, "-1");
    }

    /**
     * 单个 k-v save.
     *
     * @param key key.
     * @param value value
     * @param isMMKVError mmkv 是否错误的情况
     * @return 错误码
     */
    private int saveSingleKv(String key, String value, boolean isMMKVError) {
        if(!isMMKVError) {
            kvStore.putString(key, value);
            return 0;
        } else {
            int code = saveKeyValue(key, value, false);
            if(code == 0) {
                return 0;
            }
            // Any non-zero code records error info for this store file, which sends later reads in
            // loadFromKv to the local file path.
            MMKVFileErrorHelper.getInstance().updateErrorInfo(MMKV_FILE_NAME, 4);
            if(code == -100) {
                return -100;
            }
            return code;
        }
    }

    /**
     * When no async save is needed, the listener runs on the calling thread and kvReady stays
     * true. Otherwise kvReady is lowered and reads in getKvAwait wait until the posted task
     * finishes.
     */
    private void saveToKvAsync(final Map<String, FullValue> configMap, final ReadyListener listener) {
        if(!needAsyncSave()) {
            listener.onCompleted();
            return;
        }
        synchronized (kvReady) {
            kvReady.set(false);
            ThreadPool.getInstance().postTask(ThreadBiz.BS, "asyncSaveToKv",
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (kvReady) {
                                long start = SystemClock.elapsedRealtime();
                                // Raised before saving, so a cold-start check that queues behind
                                // this save on the instance monitor sees it and skips its own
                                // write.
                                coldStartSaved.compareAndSet(false, true);
                                saveToKv(configMap, false, false);
                                // The listener is run as a separate pool task, so it is not called
                                // while the kvReady monitor is held.
                                ThreadPool.getInstance().runTask(ThreadBiz.BS, "asyncNewSaveToKv",
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onCompleted();
                                                }
                                            }
                                        });
                                PerformanceTracker.record("save_to_mmkv", start);
                                kvSupplier = () -> getKvStore();
                                // The latch is released before the flag is raised. Waiters blocked
                                // in getKvAwait then return, and new callers take the fast path.
                                kvReadyLatch.countDown();
                                kvReady.set(true);
                            }
                        }

                        private KeyValueStore getKvStore()
                        {
                            return kvStore;
                        }
                    });
        }
    }

    /**
     * 此 方 法 会 清 空 cache.
     */
    private void clearCache(boolean isMMKVError) {
        // Empties the current cache in place instead of swapping it, so readers holding the map
        // see the removal.
        getCache().clear();
        resetFileDataLoaded(isMMKVError);
    }

    /**
     * Waits for any pending async save through getKvAwait, then wipes the store. It returns true
     * whatever the store's clear did.
     */
    @Override
    public boolean clear() {
        clearCache(RemoteConfigSwitches.isMmkvErrorBottomSwitch());
        getKvAwait().clear();
        return true;
    }

    /**
     * isMultiProcess is true when the lock was held by another process, and false when the startup
     * save had already run.
     */
    private void reportColdStartNoCheck(boolean isMultiProcess) {
        Map<String, String> strMap = new HashMap<>();
        strMap.put("is_multi_process", "" + isMultiProcess);
        Logger.i(TAG, "coldStartCheckNoUpdateReport strMap: " + strMap);
        ConfigErrorReporter.reportError(ErrorCode.ColdStartNoCheckError.code,
                "cold start check no save", "", strMap);
    }

    /**
     * 获取全部配置.
     *
     * @return 全部配置
     */
    @NonNull
    private Map<String, FullValue> getAllConfigs() {
        // Loads each stored key through loadFromKv, which also caches it. Keys whose values are
        // empty or unparsable are logged and left out, so the map can hold fewer entries than the
        // store has keys.
        Map<String, FullValue> map = new HashMap<>();
        String[] keys = getKvAwait().getAllKeys();
        if (keys == null)
            return map;
        String key;
        FullValue value;
        for (String s : keys) {
            key = s;
            value = loadFromKv(key);
            if (value != null) {
                map.put(key, value);
            } else {
                Logger.printf(TAG, "#getAllConfigs. Find invalid config. key: %s; value: null", key);
            }
        }
        return map;
    }

    /**
     * Same gating as getPresetCache: a lowered flag means a swap or init task holds the monitor,
     * and entering it waits for the new map.
     */
    private ConcurrentHashMap<String, FullValue> getCache() {
        if(cacheReady.get()) {
            return cache;
        } else {
            synchronized (cacheReady) {
                return cache;
            }
        }
    }

    @Override
    public void checkMmkvCompleteness() {
        // Runs on a background pool task. It takes the cross-process lock without waiting and
        // gives up with a report if another process holds it. When the last save status is not
        // "1", it reloads the local file into the cache and rewrites the store if it holds fewer
        // keys than the file.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Pair<FileChannel, FileLock> pair = null;
                boolean isUseProcessLock = ControlCenterHolder.getControlCenter()
                        .useProcessLock();
                if(isUseProcessLock) {
                    if(!RemoteConfigSwitches.isFixChannelCloseYyb()) {
                        pair = ProcessLockInfoUtil.createProcessLockNotWait(SAVE_CONFIG_PROCESS_LOCK_KEY);
                        // A null pair means the lock is held elsewhere. That process is assumed to
                        // be saving, so this check stops.
                        if (pair == null) {
                            Logger.i(TAG, "fileLockPair is null return");
                            reportColdStartNoCheck(true);
                            return;
                        }
                    } else {
                        fileLockHelper.createProcessLockNotWait();
                        if(!fileLockHelper.isLocked()) {
                            Logger.i(TAG, "fileLock is not valid");
                            reportColdStartNoCheck(true);
                            return;
                        }
                    }
                }
                // A missing status reads as "1", so with no recorded save the check does nothing.
                if("1".equals(ConfigInitializer.getDelegateSupplier().get(SAVE_CONFIG_STATUS, "1"))) {
                    Logger.notice(TAG, "checkMMKVConfigCompleteness has success");
                    if(RemoteConfigSwitches.isFixChannelCloseYyb()) {
                        fileLockHelper.releaseLock();
                    } else {
                        ProcessLockInfoUtil.releaseProcessLockIf(isUseProcessLock, pair);
                    }
                    return;
                }
                Map<String, FullValue> localDataMap = ConfigUtils.parseConfigMap(LocalConfigFile.getInstance()
						.loadData(true));
                // The cache is replaced with the file data before the count comparison, even when
                // the store turns out complete.
                synchronized (cacheReady) {
                    cacheReady.set(false);
                    cache = new ConcurrentHashMap<>(localDataMap);
                    cacheReady.set(true);
                }
                if(localDataMap != null && !localDataMap.isEmpty()) {
                    int count =  localDataMap.size();
                    String[] keys = kvStore.getAllKeys();
                    Logger.i(TAG, "checkMMKVConfigCompleteness localDataMap length: " + count);
                    if(keys != null) {
                        Logger.i(TAG, "checkMMKVConfigCompleteness  kv length: " + keys.length);
                    }
                    // Example: 200 file entries and 180 store keys trigger a cold-start save,
                    // while 200 or more keys skip it. Because the check compares counts only, a
                    // store that has enough keys is not inspected further.
                    if(keys == null || keys.length < count) {
                        saveToKv(localDataMap, false, true);
                    }
                }
                // The lock is released through the same path that took it, chosen by the same
                // switch.
                if(RemoteConfigSwitches.isFixChannelCloseYyb()) {
                    fileLockHelper.releaseLock();
                } else {
                    ProcessLockInfoUtil.releaseProcessLockIf(isUseProcessLock, pair);
                }
            }
        };
        ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#checkMMKVConfigCompleteness",
                runnable);
    }

    /**
     * cacheReady is lowered while the caller holds the monitor, and then the parse task is posted.
     * The task takes the monitor for the whole parse, so getCache and getPresetCache readers wait
     * until presetCache is published.
     */
    @Override
    public void initCacheFromBytes(final byte[] bytes, final boolean isPartPreset, final ReadyListener listener) {
        PerformanceTracker.record("start_init_config_map_by_bytes", -1);
        synchronized (cacheReady) {
            Logger.i(TAG, " init start");
            cacheReady.set(false);
            ThreadPool.getInstance().postTask(ThreadBiz.BS, "initCache",
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized (cacheReady) {
                                long start = SystemClock.elapsedRealtime();
                                PerformanceTracker.record("start_parse_json", -1);
                                ConcurrentHashMap<String, FullValue> preset =
                                        ConfigUtils.parseConcurrentConfigs(bytes);
                                Set<String> keys = preset.keySet();
                                for (String key : keys) {
                                    // Every parsed entry is flagged as preset. Iterating the map's
                                    // own keys means get never returns null here.
                                    preset.get(key).setPreset(true);
                                }
                                PerformanceTracker.record("finish_parse_json", start);
                                Logger.i(TAG, "init isPartPreset: " + isPartPreset);
                                // Only a full preset is persisted, and its listener fires after
                                // the async save. For a partial preset the listener fires at once
                                // and nothing is written.
                                if (!isPartPreset) {
                                    saveToKvAsync(preset, listener);
                                } else {
                                    listener.onCompleted();
                                }
                                presetCache = preset;
                                cacheReady.set(true);
                            }
                        }
                    });
        }
    }

    /**
     * True when the local switch is on, or when process locking is in use and this is the main
     * process.
     */
    public boolean needAsyncSave() {
        boolean isUseProcessLock = ControlCenterHolder.getControlCenter().useProcessLock();
        return ConfigUtils.isLocalSwitchOn() ||
                (isUseProcessLock && ConfigUtils.isMainProcess());
    }

    /**
     * Polls readiness until it first reports true, then returns the latched value without polling
     * again.
     */
    private boolean isConfigUpdated() {
        if(configUpdated) {
            return true;
        }
        configUpdated = app.config5.RemoteConfig.getInstance().isReady();
        return configUpdated;
    }

    /**
     * Before remote config is ready, the source depends on cvv and the app version. With an empty
     * cvv, only the store is used. With an empty app version, only the preset cache is used. With
     * cvv greater, the preset cache is tried first and then the store. Otherwise the store is
     * tried first and then the preset cache. Any throwable yields defValue.
     */
    @Override
    public String get(String key, String defValue) {
        try {
            if(!isConfigUpdated()) {
                Logger.i(TAG, "config has not been updated from remote");
                String cvv = app.config5.RemoteConfig.getInstance().getSession();
                String curCvv = app.config5.RemoteConfig.getInstance().getAppVersion();
                Logger.i(TAG, "presetCvv is " + cvv + ", curCvv is " + curCvv);
                if(TextUtils.isEmpty(cvv)) {
                    Logger.i(TAG, "presetCvv is empty");
                    FullValue value = loadFromKv(key);
                    // A store value is used only if it meets its app-version limit; otherwise
                    // defValue is returned.
                    if(value == null || !value.meetAppVerLimit()) {
                        RemoteConfigReporter.getMainInstance().reportMergePreset(key, defValue, true, false, cvv, curCvv);
                        return defValue;
                    }
                    String data = value.getCurVal();
                    RemoteConfigReporter.getMainInstance().reportMergePreset(key, data, false, value.isPreset(), cvv, curCvv);
                    return data;
                } else {
                    if(TextUtils.isEmpty(curCvv)) {
                        Logger.i(TAG, "curCvv is empty");
                        // This branch takes the preset value without an app-version limit check.
                        FullValue value = getPresetCache().get(key);
                        if(value == null) {
                            RemoteConfigReporter.getMainInstance().reportMergePreset(key, defValue, true, false, cvv, curCvv);
                            return defValue;
                        }
                        String data = value.getCurVal();
                        RemoteConfigReporter.getMainInstance().reportMergePreset(key, data, false, value.isPreset(), cvv, curCvv);
                        return data;
                    } else {
                        // Versions are compared by numeric dot-separated segments; if a segment is
                        // not numeric, a plain string comparison is used instead.
                        if(compareVersion(cvv, curCvv) > 0) {
                            // Example: cvv "6.10.0" against app version "6.2.0" compares 10 with 2
                            // in the second segment and returns 1, which puts the preset cache
                            // first.
                            Logger.i(TAG, "presetCvv is larger than curCvv");
                            FullValue value = getPresetCache().get(key);
                            if(value == null) {
                                value = loadFromKv(key);
                            }
                            if(value != null && value.meetAppVerLimit()) {
                                String data = value.getCurVal();
                                RemoteConfigReporter.getMainInstance().reportMergePreset(key, data, false, value.isPreset(), cvv, curCvv);
                                return data;
                            } else {
                                RemoteConfigReporter.getMainInstance().reportMergePreset(key, defValue, true, false, cvv, curCvv);
                                return defValue;
                            }
                        } else {
                            Logger.i(TAG, "presetCvv is smaller than curCvv");
                            FullValue value = loadFromKv(key);
                            if(value != null && value.meetAppVerLimit()) {
                                String data = value.getCurVal();
                                RemoteConfigReporter.getMainInstance().reportMergePreset(key, data, false, value.isPreset(), cvv, curCvv);
                                return data;
                            } else {
                                // The preset fallback here is not checked against the app-version
                                // limit, unlike the store value above.
                                FullValue presetValue = getPresetCache().get(key);
                                if (presetValue == null) {
                                    RemoteConfigReporter.getMainInstance().reportMergePreset(key, defValue, true, false, cvv, curCvv);
                                    return defValue;
                                } else {
                                    String data = presetValue.getCurVal();
                                    RemoteConfigReporter.getMainInstance().reportMergePreset(key, data, false, presetValue.isPreset(), cvv, curCvv);
                                    return data;
                                }
                            }
                        }
                    }
                }
            } else {
                // Once ready, the value comes from the cache or the store with no app-version
                // limit check.
                FullValue value = getConfigValue(key);
                if (value == null) {
                    RemoteConfigReporter.getMainInstance().reportGetValue(key, defValue, true, false);
                    return defValue;
                }
                String data = value.getCurVal();
                RemoteConfigReporter.getMainInstance().reportGetValue(key, data, false, value.isPreset());
                return data;
            }
        } catch (Throwable t) {
            // Errors in parsing, versions or reporting all end with defValue and a report that the
            // default was used.
            Logger.d(TAG, "read config error. " + t.getMessage());
            RemoteConfigReporter.getMainInstance().reportGetValue(key, defValue, true, false);
            return defValue;
        }
    }

    /**
     * Error info stays recorded until a successful save removes it in saveToKv, so the error path
     * persists across reads until then.
     */
    private boolean hasMmkvError() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo(MMKV_FILE_NAME);
    }

    private KeyValueStore getKvInstance()
    {
        return kvStore;
    }

    /**
     * Always runs as the retry, so a failure inside it reaches handleSaveFailure with isRetry true
     * and is not retried again.
     */
    private void retrySave(Map<String, FullValue> map, boolean isColdStartCheck) {
        saveToKv(map, true, isColdStartCheck);
    }

    /**
     * Missing segments count as 0, so "1.2" and "1.2.0" compare equal. If any segment is not a
     * number, the whole strings are compared instead: "1.2a" against "1.10" differs at '2' against
     * '1' and returns a positive value.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            int n = Math.max(pa.length, pb.length);
            for (int i = 0; i < n; i++) {
                long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
                long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
                if (va != vb) {
                    return va > vb ? 1 : -1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private void setLocalDataLoaded(boolean flag) {
        localDataLoaded = flag;
    }

    @Nullable
    private FullValue getConfigValue(String key) {
        return getFromKvMap(key);
    }

    @Override
    public void setColdStartSaved(boolean coldStartSaved) {
        // Lets the caller mark the startup save as done, so a later cold-start check save returns
        // early in saveToKv.
        this.coldStartSaved.set(coldStartSaved);
    }

}
