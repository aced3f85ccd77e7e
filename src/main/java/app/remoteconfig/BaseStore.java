/*
 * Keeps one set of remote config values (AB or exp, chosen by isAb) in a key-value store, mirrors
 * the whole set into a JSON file under dataDir, and serves parsed values from an in-memory cache.
 * respondMigrateHandle writes a server response: an incremental update edits single keys and
 * patches the file map, a full update replaces the kv contents and rewrites the file, and both
 * then stamp updateTimeKey with the current time. getAbValue compares that stamp with
 * lastUpdateTime to drop stale cache entries, then reads the kv store. When that read fails, or
 * the subclass is disk-only, it loads the JSON file into the cache and schedules a background
 * rebuild of the kv store from it. With RemoteConfigSwitches.isMmkvErrorBottomSwitch off, writes
 * go straight to the kv store and the file is neither read nor written.
 */
package app.remoteconfig;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import app.config5.KeyValueStore;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig.ControlCenterHolder;
import remoteconfig.ReportUtils;
import app.remoteconfig2.UpdateReporter;
import remoteconfig2.RemoteConfigSwitches;
import remoteconfig2.ConfigUtils;
import app.remoteconfig3.AppStatusHelper;
import log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public abstract class BaseStore<T> {

    private static final String TAG = "RemoteConfig.BaseStore";

    /**
     * Selects the AB or exp variant: the temp file prefix, the full-update flag, the process lock
     * name and the RemoteConfig.isEnabled id (1 for AB, 3 otherwise).
     */
    protected boolean isAb;

    /**
     * Whether the last file load put at least one entry into valueCache; passed to updateState
     * before each disk read.
     */
    private boolean dataLoaded;

    /**
     * Delegate-store key set to true at the start of every respondMigrateHandle call.
     */
    protected String migrateFlagKey;

    /**
     * Delegate-store key holding the time in milliseconds of the last save; getAbValue compares it
     * with lastUpdateTime to detect new data.
     */
    protected String updateTimeKey;
    /**
     * Created through createSupplier. While it is null, isInitialized is false and getAbValue
     * returns null, and respondMigrateHandle creates it again before writing.
     */
    private Supplier<KeyValueStore> storeSupplier;

    /**
     * Directory and JSON file that mirror the whole config map; fullSaveFile writes them and
     * readLocalFile reads them back when the kv store can't be used.
     */
    protected File dataDir;

    protected File dataFile;

    // 迁移进行中的 flag
    protected boolean isMigrating;

    // 文件锁相关
    protected FileLockHelper lockHelper;

    /**
     * Parsed values by key, cleared whenever the stored update time changes. It is filled either
     * one key at a time from the kv store or all at once from the file.
     */
    private Map<String, Supplier<T>> valueCache = new ConcurrentHashMap<>();

    /**
     * True once the file has been loaded into valueCache since the last invalidation, even if the
     * file was empty; it is also the monitor that serializes that load.
     */
    private final AtomicBoolean cacheLoaded = new AtomicBoolean();

    /**
     * Update time seen by the last getAbValue. It starts as an empty string, which matches the
     * delegate default when no save has happened, so nothing is cleared then.
     */
    protected String lastUpdateTime = "";

    /**
     * Set while fullUpdateMmkv runs, so a queued background rebuild from the file skips itself
     * instead of overlapping a response write.
     */
    private boolean fullUpdating = false;

    /**
     * Guards isMigrating.
     */
    protected final Object migrateLock = new Object();

    /**
     * Keeps respondMigrateHandle's write of the update time from interleaving with getAbValue's
     * compare-and-clear of valueCache.
     */
    public final Object timeLock = new Object();

    /**
     * createSupplier runs here, before any subclass field initializer or constructor body.
     */
    public BaseStore() {
        if (storeSupplier == null) {
            storeSupplier = createSupplier();
        }
    }

    public abstract Supplier<KeyValueStore> createSupplier();

    public boolean isInitialized() {
        return storeSupplier != null;
    }

    public abstract boolean isDiskOnly();

    /**
     * Time of the data currently held locally; fullUpdateMmkv drops a non-waiting rebuild when
     * this is newer than the rebuild's time.
     */
    public abstract long getLocalTime();

    /**
     * Builds the cached value for a key from its raw string; used for both kv and file data.
     */
    public abstract Supplier<T> createValue(String key, String value);

    /**
     * mmkv 中的 key 数量与响应数据数量一致时回调
     */
    public abstract void onSizeMatched();

    /**
     * getAbValue passes (true, false, false) after a successful kv read, and (false, cacheLoaded,
     * dataLoaded) before a disk load.
     */
    public abstract void updateState(boolean hasInit, boolean isLoaded, boolean hasFile);


    /**
     * Returns 0 on success, -100 when the store reported -100, and -1 for other failures; any
     * failure also reports error code 4. With the switch off it writes with putString and always
     * returns 0.
     */
    private int writeKv(String key, String value) {
        if(!RemoteConfigSwitches.isMmkvErrorBottomSwitch()){
            // 降级归还正常逻辑写入
            storeSupplier.get().putString(key, value);
            return 0;
        }
        int code = saveToKv(key, value, false);
        if (code != 0) {
            reportErrorCode(4);
            if (code == -100) {
                return -100;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Writes once and, on a failure other than -100, retries exactly once. A failure followed by a
     * success gives 0, two failures give -1, and -100 on the first attempt returns at once without
     * a retry.
     */
    private int saveToKv(String key, String value, boolean isRetry) {
        ConfigState state = storeSupplier.get().encodeStringWithCode(key, value);
        checkWriteResult(state, isRetry);
        if (state.getCode() == -100) {
            return -100;
        }
        if (!state.isSuccess()) {
            Logger.i(TAG, "saveToKv key:" + key + " is not success, code: " + state.getCode() + " isRetry: " + isRetry);
            if (isRetry) {
                // 失败重试只重试一次
                return -1;
            }
            return saveToKv(key, value, true);
        }
        return 0;
    }

    /**
     * Hook that sees the state of every write attempt, including the retry.
     */
    public abstract void checkWriteResult(ConfigState state, boolean isRetry);

    /**
     * Compares the kv key count with the response size and reports both sizes when they differ. On
     * a mismatch with the switch off, it rewrites the kv store once, and the nested call with
     * isRetry true stops further rounds; with the switch on it only reports. A match, or a null
     * key array, calls onSizeMatched.
     */
    private void checkSizeAndRetry(Map<String, String> abResponseMap, boolean isRetry, boolean isAb, boolean sync, long updateTime) {
        String[] keys = storeSupplier.get().getAllKeys();
        if (keys != null && keys.length != abResponseMap.size()) {
            Logger.i(TAG, "respondMigrateHandle mmkv size: " + keys.length + " response size: " + abResponseMap.size() + " isRetry: " + isRetry);
            reportErrorCode(0);

            Map<String, String> tagMap = new HashMap<>();

            Map<String, String> extras = new HashMap<>();
            extras.put("ab_mmkv_size", keys.length + "");
            extras.put("ab_response_size", abResponseMap.size() + "");

            tagMap.put("type", "save_failed_ab_report");
            tagMap.put("is_ab", isAb + "");
            tagMap.put("is_retry", isRetry + "");

            ReportUtils.reportImmediately(11096L, tagMap, extras, null);
            ReportUtils.reportImmediatelyPmm(20013L, tagMap, extras, null);

            if(!RemoteConfigSwitches.isMmkvErrorBottomSwitch()){
                // 关闭新逻辑本地数据兜底逻辑
                if (!isRetry) {
                    fullUpdateMmkv(abResponseMap, sync, updateTime);
                    checkSizeAndRetry(abResponseMap, true, isAb, sync, updateTime);
                }
            }
        } else {
            onSizeMatched();
        }
    }

    public abstract void reportErrorCode(int code);

    public abstract void reportErrorCodes(Set<String> errorSet);


    /**
     * 将整个 map 全量写入本地文件。
     * 增量更新时需要调用者先用 {@link #loadOldData(boolean)} 读出旧数据，再手动进行 remove 和 put 操作。
     */
    private void fullSaveFile(Map<String, String> map, boolean exceptionToProcessLock) {
        // Callers pass the isMmkvErrorBottomSwitch value here; false skips the write.
        if (!exceptionToProcessLock) {
            return;
        }
        String rawData = GsonUtil.toJson(map);
        if (TextUtils.isEmpty(rawData)) {
            Logger.i(TAG, "fullSaveFile rawData is empty");
            return;
        }
        try {
            // Removes leftover temp files carrying this variant's prefix before writing.
            if (ControlCenterHolder.getControlCenter().shouldDeleteTempFiles()) {
                String fileName = isAb ? "raw_ab_data.json.temp-" : "raw_exp_ab_data.json.temp-";
                Logger.i(TAG, "delete useless temp file result: " + ConfigUtils.verifyTempFiles(dataDir.getAbsolutePath(), fileName));
            }
            ConfigUtils.safelyWriteToFile(rawData.getBytes(), dataDir.getAbsolutePath(), dataFile.getName());
            // Records once per variant that a full file write has happened; later calls leave the
            // flag as it is.
            String hasFullUpdateFlag = isAb ? "ab_has_full_update" : "exp_has_full_update";
            if (!AppStatusHelper.hasFlag(hasFullUpdateFlag)) {
                Logger.i(TAG, "fullSaveFile first full update isAB: " + isAb);
                AppStatusHelper.putFlag(hasFullUpdateFlag, true);
            }
        } catch (IOException e) {
            // A write failure is recorded and logged; kv data written before this call is left as
            // it is.
            recordError(e.getMessage());
            Logger.e(TAG, "saveFile full update exception: ", e);
        }
    }

    /**
     * True only for an existing, non-empty JSON file; the content is not parsed.
     */
    public boolean hasLocalData() {
        return dataFile != null && dataFile.exists() && dataFile.length() != 0;
    }

    /**
     * 全量刷新 mmkv：删除响应中没有的 key，写入值有变化的 key
     *
     * @return 被删除或写入的 key，本地数据已较新时返回 null
     */
    private synchronized Set<String> fullUpdateMmkv(Map<String, String> responseMap, boolean fileUpdating
            , long updateTime) {
        // Locking and the freshness check happen only with the switch on. fileUpdating true (a
        // response write) waits for the lock and skips the check. False (a background rebuild from
        // the file) takes the lock without waiting and returns null when local data is newer than
        // updateTime.
        boolean closeChannelSwitch = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
        Pair<FileChannel, FileLock> processLockPair = null;
        if(closeChannelSwitch){
            processLockPair = acquireLock(fileUpdating);
            if (!fileUpdating) {
                long localTime = getLocalTime();
                if (localTime > updateTime) {
                    if(RemoteConfigSwitches.isFixChannelCloseYyb()) {
                        lockHelper.releaseLock();
                    }else{
                        ProcessLockInfoUtil.releaseProcessLock(processLockPair);
                    }
                    // 本地时间大于最新更新时间，说明已被更新过了
                    return null;
                }
            }
        }

        // Marks the rewrite as in progress so that asynUpdateMmkv skips.
        fullUpdating = true;
        int removeKeyNum = 0;
        String[] keys = storeSupplier.get().getAllKeys();
        Set<String> updatedKeys = new HashSet<>();
        // Example: kv keys {a,b,c} and response {a:1,d:2}, with a already 1, remove b and c, write
        // only d, and return {b,c,d}.
        if (keys != null) {
            Logger.i(TAG, "fullUpdateStoreMMKV mmkv key size: " + keys.length + " responseMap size: " + responseMap.size());
            for (String key : keys) {
                if (key == null || responseMap.containsKey(key)) {
                    continue;
                }
                storeSupplier.get().remove(key);
                updatedKeys.add(key);
                ++removeKeyNum;
            }
        }

        Logger.i(TAG, "remove key num: " + removeKeyNum + " isAb: " + isAb + " isNetUpdate: " + fileUpdating);
        Set<String> errorSet = new HashSet<>();
        int writeKv = 0;
        for (Map.Entry<String, String> entry : responseMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            // Empty keys or values are skipped, and unchanged values are not rewritten.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            String oldValue = storeSupplier.get().get(key, null);
            if (TextUtils.equals(value, oldValue)) {
                continue;
            }
            int code = writeKv(key, value);
            if (code != 0) {
                errorSet.add(String.valueOf(code));
            }
            // A -100 ends the loop: that key and every later entry stay unwritten and out of the
            // returned set.
            if (code == -100) {
                break;
            }
            updatedKeys.add(key);
            ++writeKv;
        }
        reportErrorCodes(errorSet);
        Logger.i(TAG, "writeKvNum: " + writeKv);
        fullUpdating = false;
        // The release path follows isFixChannelCloseYyb, the same switch acquireLock uses to
        // choose its lock.
        if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
            lockHelper.releaseLock();
        } else {
            ProcessLockInfoUtil.releaseProcessLockIf(closeChannelSwitch, processLockPair);
        }

        return updatedKeys;
    }

    /**
     * 将响应数据写入 mmkv 以及本地文件，增量更新时先删除 errors 中的 key
     *
     * @return kv 存储以及被更新的 key
     */
    public synchronized Pair<Supplier<KeyValueStore>, Set<String>> respondMigrateHandle(boolean isAb, Map<String, String> result, Set<String> errors, boolean sync, boolean saveErrorOfLocal) {
        Logger.i(TAG, "respondMigrateHandle isAb: " + isAb);
        //初始化异常 容错
        if (storeSupplier == null) {
            // A supplier left null at construction is created again here before any write.
            storeSupplier = createSupplier();
        }
        Set<String> updatedKeys = new HashSet<>();
        try {
            // Set under migrateLock, and cleared at the end only under the condition checked
            // there.
            synchronized (migrateLock) {
                isMigrating = true;
            }
            Logger.i(TAG, "respondMigrateHandle isIncrement: " + sync + " mValueCacheMapSize: " + valueCache.size());
            ConfigInitializer.getDelegateSupplier().putBoolean(migrateFlagKey, true);
            UpdateReporter.reportSaveStart(isAb);
            boolean closeCurrentLogic = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
            // sync true is the incremental path: errors lists the keys to delete and result holds
            // the keys to add or change.
            if (sync) {
                // oldMap is the parsed file. With the switch off, or an empty or unparsable file,
                // it is null or empty; then only the kv store is patched and the file is left
                // untouched.
                Map<String, String> oldMap = loadOldData(closeCurrentLogic);
                boolean isEmpty = isEmptyMap(oldMap);
                for (String key : errors) {
                    storeSupplier.get().remove(key);
                    if (closeCurrentLogic && !isEmpty) {
                        oldMap.remove(key);
                    }
                    updatedKeys.add(key);
                }
                Set<String> errorSet = new HashSet<>();
                int curErrorCode = 0;
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        updatedKeys.add(entry.getKey());
                        // Once a write returns -100 no later entry is written, but its key still
                        // goes into updatedKeys and oldMap.
                        if (curErrorCode != -100) {
                            curErrorCode = writeKv(entry.getKey(), entry.getValue());
                        }
                        if (curErrorCode != 0) {
                            errorSet.add(String.valueOf(curErrorCode));
                        }
                        if (closeCurrentLogic && !isEmpty) {
                            oldMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                reportErrorCodes(errorSet);
                // The patched map replaces the file content; e.g. file {a:1,b:2} with errors {b}
                // and result {c:3} gives {a:1,c:3}.
                if (!isEmpty) {
                    fullSaveFile(oldMap, closeCurrentLogic);
                }
            } else {
                long sTime = System.currentTimeMillis();
                // Full path: waits for the lock and replaces the kv contents. The time argument is
                // not checked when fileUpdating is true, so this never returns null.
                updatedKeys = fullUpdateMmkv(result, true, getLocalTime());
                // The file gets the response map as given, including any entries that the kv
                // rewrite skipped.
                fullSaveFile(result, closeCurrentLogic);
                Logger.i(TAG, "respondMigrateHandle cost time: " + (System.currentTimeMillis() - sTime));
            }
            Logger.i(TAG, " response map size: " + result.entrySet().size() + "  mValueCacheMap size: " + valueCache.size());
        } catch (Throwable e) {
            Logger.e(TAG, "respondMigrateHandle exception", e);
            Map<String, String> customParams = new HashMap<>();
            customParams.put("report_error", e.getMessage());
            ReportUtils.reportImmediately(10465L, null, customParams, null);
            UpdateReporter.reportUpdateFail(isAb, null, e.getMessage(), "save_error");
        }
        // Only after a full update: report the response size and check that the kv key count
        // matches it, passing true so that a retry rewrite runs as a response write.
        if (!sync) {
            Map<String, String> extras = new HashMap<>();
            extras.put("ab_response_size", result.size() + "");
            extras.put("is_ab", isAb + "");
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("type", "save_ab_report");
            ReportUtils.reportImmediately(11096L, tagMap, extras, null);
            ReportUtils.reportImmediatelyPmm(20013L, tagMap, extras, null);
            checkSizeAndRetry(result, false, isAb, true, getLocalTime());
        }
        // Stamping the current time makes the next getAbValue see a changed value, clear
        // valueCache and read again.
        synchronized (timeLock) {
            Logger.i(TAG, "updateTime: " + lastUpdateTime + " currentTime: " + System.currentTimeMillis());
            ConfigInitializer.getDelegateSupplier().putString(updateTimeKey, String.valueOf(System.currentTimeMillis()));
        }
        // isMigrating stays true while this variant is enabled.
        synchronized (migrateLock) {
            if (!RemoteConfig.isEnabled(isAb ? 1 : 3)) {
                isMigrating = false;
            }
        }
        // After an exception updatedKeys holds only the keys collected before the failure.
        return new Pair<>(storeSupplier, updatedKeys);
    }

    /**
     * 读取 key 对应的值，优先从内存缓存中获取
     *
     * @param key
     * @return 未找到或出现异常时返回 null
     */
    public Supplier<T> getAbValue(String key) {
        // 尚未初始化
        if (storeSupplier == null) {
            return null;
        }
        try {
            boolean hasError = false;
            boolean closeCurrentLogic = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
            // The compare-and-clear runs under timeLock so that it can't interleave with a save
            // stamping the time. With the switch on, cacheLoaded is reset too, letting the file be
            // loaded again.
            synchronized (timeLock) {
                String updateTime = ConfigInitializer.getDelegateSupplier().get(updateTimeKey, "");
                if (!TextUtils.equals(lastUpdateTime, updateTime)) {
                    Logger.i(TAG, "last updateTime: " + lastUpdateTime + " lastUpdateTime: " + updateTime);
                    lastUpdateTime = updateTime;
                    //清除的时候，需要加锁
                    valueCache.clear();
                    if (closeCurrentLogic) {
                        synchronized (cacheLoaded) {
                            cacheLoaded.set(false);
                        }
                    }
                }
            }
            // A cache hit skips both the kv store and the file.
            Supplier<T> supplier = valueCache.get(key);
            if (supplier != null) {
                return supplier;
            }
            String config = null;
            boolean diskOnly = isDiskOnly();
            // With the switch off, the kv value is read directly, with an empty default.
            if (!closeCurrentLogic) {
                //老的逻辑，这里还是直接走
                config = storeSupplier.get().get(key, "");
            } else {
                if (!diskOnly) {
                    // A failed coded read reports code 4 and falls back to the file for this call.
                    ConfigState state = storeSupplier.get().decodeStringWithCode(key, null);
                    if (!state.isSuccess()) {
                        Logger.d(TAG, "getAbValue put read failed : " + key + " code: " + state.getCode());
                        reportErrorCode(4);
                        hasError = true;
                        diskOnly = true;
                    } else {
                        // mmkv 读取成功
                        updateState(true, false, false);
                        config = (String) state.getValue();
                    }
                }
            }
            // Disk path: report status, load the whole file into valueCache once, then answer from
            // the cache. With the switch off loadDataToCache does nothing, so only an entry
            // already in the cache can be returned.
            if (diskOnly) {
                synchronized (cacheLoaded) {
                    updateState(false, cacheLoaded.get(), dataLoaded);
                }
                loadDataToCache(closeCurrentLogic, hasError);
                return valueCache.get(key);
            }
            // Empty values are not cached, so every call for such a key goes back to the kv store.
            if (TextUtils.isEmpty(config)) {
                Logger.trace(TAG, "getAbValue key: " + key + " mmkvValue is empty");
                return null;
            }
            // Double-checked, so callers that lock the same key instance keep the first created
            // value.
            synchronized (key) {
                if (valueCache.containsKey(key)) {
                    return valueCache.get(key);
                }
                supplier = createValue(key, config);
                valueCache.put(key, supplier);
            }
            return supplier;
        } catch (Throwable e) {
            Logger.e(TAG, "getAbValue exception", e);
            return null;
        }
    }

    private Map<String, String> loadOldData(boolean exceptionToProcessLock) {
        // Returns null with the switch off or an empty file. A file that parses to nothing is
        // reported when isOpenReportLocalDataEmpty is on.
        if (!exceptionToProcessLock) {
            return null;
        }
        String oldData = readLocalFile();
        boolean openReportEmpty = RemoteConfigSwitches.isOpenReportLocalDataEmpty();
        if (TextUtils.isEmpty(oldData)) {
            if (openReportEmpty) {
                logLoadMessage("update load local data empty");
            }
            return null;
        }
        Map<String, String> localMap = GsonUtil.fromJsonType(oldData, new TypeToken<Map<String, String>>() {
        }.getType());
        if (openReportEmpty) {
            if (localMap == null || localMap.isEmpty()) {
                logLoadMessage("parse load old data empty");
            }
        }
        return localMap;
    }

    private void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * Decodes with the platform default charset; an IOException gives null, which callers treat as
     * an empty file.
     */
    private String readLocalFile() {
        String oldData = null;
        try {
            byte[] oldBytes = ConfigUtils.readFileBytes(dataFile);
            oldData = new String(oldBytes);
        } catch (IOException e) {
            Logger.e(TAG, "loadLocalFile exception: ", e);
        }
        return oldData;
    }

    /**
     * 将 json 文件缓存到内存当中
     *
     * @param closeCurrentLogic
     * @param hasError
     */
    private void loadDataToCache(boolean closeCurrentLogic, boolean hasError) {
        // Double-checked load. cacheLoaded is set even when the file is empty or unparsable, so
        // the file is not read again until an update time change resets it.
        if (!closeCurrentLogic) {
            return;
        }
        if (cacheLoaded.get()) {
            return;
        }
        synchronized (cacheLoaded) {
            if (cacheLoaded.get()) {
                return;
            }
            Logger.i(TAG, "loadDataToCache start load data");
            // Taken before reading, so the background kv rebuild is dropped if local data becomes
            // newer than this time.
            long updateTime = getLocalTime();
            String dataStr = readLocalFile();
            if (TextUtils.isEmpty(dataStr)) {
                notifyLoadResult(false, "local data empty", hasError, true);
                cacheLoaded.set(true);
                setDataLoaded(false);
                Logger.record(TAG, "loadDataToCache dataStr is empty");
                return;
            }
            Logger.record(TAG, "loadDataToCache dataStr from file");
            loadFileCache(dataStr, hasError, updateTime);
            cacheLoaded.set(true);
        }
        Logger.i(TAG, "loadDataToCache end load data");
    }

    private void loadFileCache(String dataStr, boolean hasError, long updateTime) {
        Map<String, String> dataMap = GsonUtil.fromJsonType(dataStr, new TypeToken<Map<String, String>>() {
        }.getType());
        if (dataMap == null || dataMap.isEmpty()) {
            Logger.record(TAG, "loadFileCache dataMap is empty");
            setDataLoaded(false);
            notifyLoadResult(false, "parse local data empty", hasError, false);
            return;
        }
        // The kv store is rebuilt from the file contents in the background while the cache is
        // filled here.
        asynUpdateMmkv(dataMap, updateTime);
        for (String key : dataMap.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger.record(TAG, "loadFileCache key is empty");
                continue;
            }
            Supplier<T> supplier = createValue(key, dataMap.get(key));
            valueCache.put(key, supplier);
        }
        setDataLoaded(true);
        notifyLoadResult(true, "", hasError, false);
    }

    /**
     * @param exceptionToProcessLock 为 true 时使用等待的加锁方式，否则使用不等待的方式
     * @return 使用 {@link ProcessLockInfoUtil} 加锁时返回锁信息，否则返回 null
     */
    private Pair<FileChannel, FileLock> acquireLock(boolean exceptionToProcessLock) {
        // Two lock mechanisms, chosen by isFixChannelCloseYyb. With lockHelper the lock is held
        // there and this returns null. Otherwise the ProcessLockInfoUtil lock is named per
        // variant, e.g. "net_update_lock_prefixtrue" for AB, and returned for release.
        Pair<FileChannel, FileLock> res = null;

        boolean closeChannelSwitch = RemoteConfigSwitches.isFixChannelCloseYyb();
        if (closeChannelSwitch){
            if (exceptionToProcessLock) {
                lockHelper.createProcessLock();
            } else {
                lockHelper.createProcessLockNotWait();
            }
        }else{
            if (exceptionToProcessLock) {
                res = ProcessLockInfoUtil.createProcessLock("net_update_lock_prefix" + isAb);
            } else {
                res = ProcessLockInfoUtil.createProcessLockNotWait("net_update_lock_prefix" + isAb);
            }
        }

        return res;
    }

    public abstract void notifyLoadResult(boolean success, String msg, boolean isUpdate, boolean fileEmpty);

    /**
     * Runs on the BS pool and is skipped if a full rewrite is already underway. Otherwise it
     * rebuilds the kv store without waiting for the lock, then checks key counts; no retry follows
     * while the switch is on.
     */
    private void asynUpdateMmkv(final Map<String, String> map, final long updateTime) {
        ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#asynUpdateMMKV", new Runnable() {
            @Override
            public void run() {
                if (fullUpdating) {
                    Logger.record(TAG, "asynUpdateMMKV stop");
                    return;
                }
                fullUpdateMmkv(map, false, updateTime);
                checkSizeAndRetry(map, false, isAb, false, updateTime);
            }
        });
    }

    /**
     * Empties the kv store only; valueCache and the file are left as they are.
     */
    public void clearAll() {
        storeSupplier.get().clear();
    }

    public abstract void logLoadMessage(String msg);

    public abstract void recordError(String error);

    private boolean isEmptyMap(Map<String, String> map) {
        return map == null || map.isEmpty();
    }
}
