/*
 * Static entry point that hands out MMKVPreferences stores. init records the context, process name
 * and Initializer, and MMKV native setup runs either then or on the first store request. Every
 * factory builds a ModuleInfo and goes through module(), which opens an MMKV instance and wraps it
 * in MMKVProxy with the shared editor, error and timer callbacks. If the library is not ready,
 * setup fails or the open throws, it falls back to a SharedPreferences proxy, then to a no-op
 * store. While the context is null, module() returns a no-op store.
 */
package xmg.mobilebase.mmkv;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import log.Logger;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

public class MMKVCompat {
    static final String TAG = "MMKVCompat";

    static Context context;
    /**
     * Checked without a lock, then checked again under the class lock in init(Context).
     */
    private static volatile boolean hasInit = false;
    /**
     * Counts setup attempts for the whole process and is never reset, so after three failures no
     * more attempts are made.
     */
    private static int retryCnt = 0;
    private static final int MAX_RETRY_CNT = 3;

    private static boolean isMainProcess;
    public static String currentProcessName;
    private static String shortProcessName;

    /**
     * 10,485,760 bytes; when free space is below this, each newly opened proxy is made read-only.
     */
    private static final long MIN_FREE_STORAGE = 10 * 1024 * 1024; // 10M

    /**
     * Passed to each MMKVProxy at creation, so set it before opening modules.
     */
    @Nullable
    private static EditorCallback editorCallback;

    @Nullable
    private static TimerTracker timerTracker;

    /**
     * Assigned once at class load from getModuleCallback(); it is told before and after each MMKV
     * open.
     */
    @Nullable
    private static ModuleCallback moduleCallback = getModuleCallback();

    /**
     * Assigned once at class load from getErrorCallback(); each report site checks it for null.
     */
    @Nullable
    private static ErrorCallback errorCallback = getErrorCallback();

    /**
     * Free bytes from the last measurement, -1 until the first reading; the reuse rules are traced
     * in getAvailableInternalStorageSize.
     */
    private static volatile long currentStorageSpace = -1;
    private static volatile boolean hasChange = false;

    private static volatile int currentMin = 0;

    public static boolean DEBUG = false;
    /**
     * Limits the low-storage report to once per process, while the read-only downgrade still
     * applies to every store opened while space is low.
     */
    private static boolean hasReportLowStorage = false;
    public enum ProcessMode {
        singleProcess,
        multiProcess,
        appendProcessName,
        onlyMainProcess
    }

    public static volatile boolean enableTracker = false;

    public static Initializer initializer;

    /**
     * 检查存储空间是否足够
     * @return 存储空间是否足够
     */
    static boolean isStorageEnough() {
        // Clearing hasChange makes the size query measure again instead of using the cache.
        hasChange = false;
        return getAvailableInternalStorageSize() > MIN_FREE_STORAGE;
    }

    /**
     * Stores its arguments. MMKV setup runs now only when lazyLoad is false; otherwise it waits
     * for the first module() call.
     */
    public static void init(@NonNull Context context, @NonNull String currentProcessName, boolean isMainProcess,
                            boolean debug, boolean lazyLoad, @NonNull Initializer initializer) {
        MMKVCompat.context = context;
        MMKVCompat.initializer = initializer;
        MMKVCompat.currentProcessName = currentProcessName;
        MMKVCompat.isMainProcess = isMainProcess;
        DEBUG = debug;
        String[] processParts;
        // Only a name with exactly one colon counts: "com.app:push" gives "push", while "com.app"
        // or "a:b:c" give "main".
        if (!TextUtils.isEmpty(currentProcessName)
                && (processParts = MMKVCompat.currentProcessName.split(":")).length == 2) {
            shortProcessName = processParts[1];
        } else {
            shortProcessName = "main";
        }
        if (!lazyLoad) {
            Logger.i(TAG, "load mmkv.so not lazy");
            lazyInit(context);
        }
    }

    private static void init(@NonNull Context context) {
        if (!hasInit) {
            synchronized (MMKVCompat.class) {
                if (!hasInit) {
                    try {
                        // Stores live in an mmkv folder under the app files directory, and native
                        // loading goes through the registered Initializer.
                        MMKV.initialize(context.getFilesDir().getAbsolutePath() + "/mmkv",new MMKV.LibLoader() {
                            @Override
                            public void loadLibrary(@NonNull String libName) {
                                if(initializer != null){
                                    initializer.loadSo("mmkv");
                                }
                            }
                        });
                        // Set only when initialize returns normally, so a throw leaves hasInit
                        // false and lazyInit may try again.
                        hasInit = true;
                    } catch (Throwable e) {
                        // fail not to throw error
                        if (errorCallback != null) {
                            // Errors are swallowed; code 100 under the name "init" marks failed
                            // setup.
                            errorCallback.onError(new ModuleInfo("init", false), e, 100, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 模块名追加进程后缀 (主进程为 "-main")
     */
    @Deprecated
    public static MMKVPreferences moduleAppendProcessNameWithBusiness (@NonNull MMKVModuleSource moduleName, @NonNull String businessId) {
        // Source "cart" with business id "sku" in process "com.app:push" gives the store name
        // "cart_sku-push", or "cart_sku-main" when the process name lacks exactly one colon; the
        // store always uses single-process mode.
        String currentProcessPostfix;
        if (!TextUtils.isEmpty(currentProcessName) && currentProcessName.split(":").length == 2) {
            currentProcessPostfix = "-" + currentProcessName.split(":")[1];
        } else {
            currentProcessPostfix = "-main";
        }

        // The three-argument constructor puts the source name in businessId and the joined name in
        // moduleName, which becomes the store id.
        return module(new ModuleInfo(moduleName.getName(),
                createMMKVModule(moduleName.getName(), businessId + currentProcessPostfix), false),
                null);
    }

    @Deprecated
    public static MMKVPreferences moduleWithBusiness (@NonNull MMKVModuleSource moduleName, @NonNull String businessId, boolean isSupportMutableProcess) {

        return module(new ModuleInfo(moduleName.getName(),
                createMMKVModule(moduleName.getName(), businessId), isSupportMutableProcess),
                null);
    }

    @Deprecated
    public static MMKVPreferences moduleOfMainProcessWithBusiness (@NonNull MMKVModuleSource moduleName, @NonNull String businessId) {

        ModuleInfo moduleInfo = new ModuleInfo(moduleName.getName(),
                createMMKVModule(moduleName.getName(), businessId), false);
        // Outside the main process this throws under DEBUG; otherwise it logs, reports code 290
        // and still opens the store.
        if (!isMainProcess) {
            if (DEBUG) {
                throw new RuntimeException("method moduleOfMainProcess can not to be called in sub process, " +
                        "module info: " + moduleInfo.toString());
            } else {
                Logger.d(TAG, "method moduleOfMainProcess can not to be called in sub process, " +
                        "module info: " + moduleInfo.toString());
                if (errorCallback != null) {
                    errorCallback.onError(new ModuleInfo(businessId, false),
                            new Throwable(), 290, null);
                }
            }

        }
        return module(moduleInfo, null);
    }

    /**
     * pathPostfix reaches mmkvWithID only when it is non-empty; otherwise null is passed.
     */
    @Deprecated
    public static MMKVPreferences moduleWithPathWithBussiness(@NonNull MMKVModuleSource moduleName,
                                                              @NonNull String businessId,
                                                              boolean isSupportMutableProcess,
                                                              String pathPostfix) {

        return module(new ModuleInfo(moduleName.getName(),
                        createMMKVModule(moduleName.getName(), businessId), isSupportMutableProcess),
                pathPostfix);
    }

    /**
     * Cache trace with currentMin 0 and all calls at minute 5: call 1 measures and sets hasChange;
     * call 2 returns the cache, sees a new minute and clears hasChange; call 3 measures again;
     * call 4 returns the cache and keeps it.
     */
    public static long getAvailableInternalStorageSize() {
        try {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            int min = gregorianCalendar.get(Calendar.MINUTE);

            if (currentStorageSpace != -1 && hasChange) {
                if (currentMin != min) {
                    hasChange = false;
                }
                currentMin = min;
                return currentStorageSpace;
            }
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // For example, 2000 available blocks of 4096 bytes give 8,192,000 bytes.
            currentStorageSpace = availableBlocks * blockSize;
            hasChange = true;
            return currentStorageSpace;
        } catch (Throwable e) {
            // do nothing
        }
        return -1;
    }

    // true 代表初始化成功 false代表初始化失败
    private static boolean lazyInit(@NonNull Context context) {
        // Retries until setup succeeds or three attempts have been made in total; once retryCnt is
        // 3, every later call returns false at once.
        while (!hasInit && retryCnt < MAX_RETRY_CNT) {
            init(context);
            retryCnt += 1;
        }
        return hasInit;
    }

    private static MMKVPreferences module (@NonNull ModuleInfo moduleInfo, String pathPostfix) {
        return module(moduleInfo, pathPostfix, false);
    }

    /**
     * An empty name or a null context gives a no-op store; a not-ready Initializer, failed setup
     * or failed open gives a SharedPreferences proxy; otherwise the result is an MMKVProxy.
     */
    private static MMKVPreferences module (@NonNull ModuleInfo moduleInfo, String pathPostfix, boolean enableKeyLogger) {
        if (!PreConditions.checkStringNotEmpty(moduleInfo.getModuleName(), "MMKV module is empty")) {
            return new NoOpSharedPreferences();
        }

        Initializer initializer = MMKVCompat.initializer;
        Context context = MMKVCompat.context;
        if (!PreConditions.checkNotNull(context, "MMKV init fail due to context null")) {
            return new NoOpSharedPreferences();
        }

        PreConditions.checkNotNull(context, "You should init MMKV first before use");
        // A null Initializer counts as ready, so MMKV is attempted.
        boolean isNativeInitSuccess = initializer == null || initializer.isReady();

        boolean useNative = isNativeInitSuccess;
        if (useNative) {
            boolean lazyInitResult = lazyInit(context);
            if (!lazyInitResult) {
                return createSharedPreferenceProxy(moduleInfo);
            }

            MMKVProxy proxy = null;
            MMKV mmkv = null;
            long currentMoment = 0;
            long lastMoment = 0;

            long flag = moduleInfo.isSupportMultiple() ? MMKV.MULTI_PROCESS_MODE : MMKV.SINGLE_PROCESS_MODE;

            // The module callback brackets only the open and its timing, not the proxy setup.
            notifyBeforeCallModule(moduleInfo);
            {
                currentMoment = SystemClock.elapsedRealtime();

                // 创建 mmkv
                try {
                    String mode = null;
                    if (!TextUtils.isEmpty(pathPostfix)) {
                        mode = pathPostfix;
                    }
                    mmkv = MMKV.mmkvWithID(
                            moduleInfo.getModuleName(),
                            (int) flag,
                            null,
                            mode,
                            enableKeyLogger);

                } catch (Throwable e) {
                    // use sp instead
                    if (errorCallback != null) {
                        // Code 110; mmkv stays null, so the SharedPreferences fallback below is
                        // used.
                        errorCallback.onError(moduleInfo, e, 110, null);
                    }
                }

                lastMoment = SystemClock.elapsedRealtime();
            }
            notifyAfterCallModule(moduleInfo);

            if (mmkv != null) {
                proxy = new MMKVProxy(mmkv, moduleInfo);

                // Reports the open's duration in milliseconds as subEvent 1.
                if (timerTracker != null) {
                    timerTracker.track(moduleInfo,
                            1,
                            lastMoment - currentMoment,
                            null);
                }

                proxy.setDataListener(editorCallback);
                proxy.setErrorCallback(errorCallback);
                proxy.setMonitor(timerTracker);

                long freeSize = getAvailableInternalStorageSize();
                // An unknown size (-1) is not treated as low; 8,192,000 free bytes is below
                // 10,485,760, so that proxy opens read-only.
                if (freeSize != -1 && freeSize < MIN_FREE_STORAGE) {
                    if (!hasReportLowStorage) {
                        if (errorCallback != null) {
                            Map<String, String> promotionInfo = new HashMap<>();
                            promotionInfo.put("mmkv_total_size", "" + proxy.totalSize());
                            promotionInfo.put("available_size", "" + freeSize);
                            errorCallback.onError(moduleInfo, null,
                                    340,
                                    promotionInfo);
                        }
                        Logger.d(TAG, "moduleInfo: " + moduleInfo.toString() + " low freeSize: " + freeSize);
                        hasReportLowStorage = true;
                    }
                    proxy.setWritable(false);
                }
                return proxy;
            } else {
                // 降级用sp
                return createSharedPreferenceProxy(moduleInfo);
            }

        } else {
            // so加载失败 用sp
            return createSharedPreferenceProxy(moduleInfo);
        }
    }

    /**
     * Uses the module name as a private SharedPreferences file; any exception reports code 300 and
     * yields a no-op store.
     */
    private static MMKVPreferences createSharedPreferenceProxy(@NonNull ModuleInfo moduleInfo) {
        try {
            return new SharedPreferenceProxy(
                    context.getSharedPreferences(moduleInfo.getModuleName(), Context.MODE_PRIVATE), moduleInfo);
        } catch (Exception e) {
            Logger.d(TAG, "module info: " + moduleInfo.toString() + " create sp fail: " + e.getMessage());
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, null, 300, null);
            }
            return new NoOpSharedPreferences();
        }

    }

    /**
     * Joins its arguments with an underscore in the order given: ("cart", "sku") gives "cart_sku".
     */
    public static String createMMKVModule(String businessId, String moduleName) {
        return businessId + "_" + moduleName;
    }

    /**
     * True only if addModuleInfo recorded the same key earlier in this process; empty module names
     * give false.
     */
    public static boolean isReportedModule (@NonNull ModuleInfo moduleInfo, int policy) {
        if (TextUtils.isEmpty(moduleInfo.getModuleName())) {
            return false;
        }
        return reportedModuleList.contains(createReportKey(moduleInfo, policy));
    }

    /**
     * Adding the same key again keeps a single entry; empty module names are ignored.
     */
    public static void addModuleInfo (@NonNull ModuleInfo moduleInfo, int policy) {
        if (TextUtils.isEmpty(moduleInfo.getModuleName())) {
            return;
        }
        reportedModuleList.add(createReportKey(moduleInfo, policy));
    }

    /**
     * Business "cart", module "cart_sku" and policy 2 give "cart_cart_sku_2"; with no business id
     * the key is "cart_sku_2".
     */
    @NonNull
    public static String createReportKey(ModuleInfo moduleInfo, int policy) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(moduleInfo.getBusinessId())) {
            builder.append(moduleInfo.getBusinessId()).append("_");
        }
        return builder.append(moduleInfo.getModuleName()).append("_").append(policy).toString();
    }

    /**
     * Copy-on-write set, so checks and adds from several threads need no lock.
     */
    private static final Set<String> reportedModuleList = new CopyOnWriteArraySet<>();

    @Nullable
    public static ModuleCallback getModuleCallback() {
        return null;
    }

    private static void notifyBeforeCallModule(@NonNull ModuleInfo moduleInfo) {
        if (moduleCallback != null) {
            moduleCallback.onBeforeCallModule(moduleInfo);
        }
    }

    private static void notifyAfterCallModule(@NonNull ModuleInfo moduleInfo) {
        if (moduleCallback != null) {
            moduleCallback.onAfterCallModule(moduleInfo);
        }
    }

    public static void setEditorCallback(@Nullable EditorCallback cb) {
        editorCallback = cb;
    }

    /**
     * Read on each module() call, both for open timing and as the new proxy's monitor.
     */
    public static void setTimerTracker(@Nullable TimerTracker tracker) {
        timerTracker = tracker;
    }

    @Nullable
    public static ErrorCallback getErrorCallback() {
        return null;
    }

    /**
     * enableValueLog becomes the last argument to MMKV.mmkvWithID; otherwise this works like the
     * three-argument moduleWithBusiness.
     */
    @Deprecated
    public static MMKVPreferences moduleWithBusiness(
            @NonNull MMKVModuleSource moduleName,
            @NonNull String businessId,
            boolean isSupportMutableProcess,
            boolean enableValueLog) {

        return module(new ModuleInfo(moduleName.getName(), createMMKVModule(moduleName.getName(), businessId), isSupportMutableProcess),
                null,
                enableValueLog);
    }

}
