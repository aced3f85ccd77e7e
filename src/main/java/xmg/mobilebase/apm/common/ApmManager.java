/*
 * Keeps one process-wide monitoring context for the app. initApm stores the application, process
 * name and pid, registers an activity lifecycle callback and schedules background work. The
 * callback counts activities, records startup milestones for the first two created activities,
 * keeps the resumed activity weakly and forwards every event to the registered listeners. The
 * background tasks record the init wall-clock time, query running processes, report how the
 * previous process exited, and save a rolling list of start times and the main process's start
 * component to shared preferences. Foreground and visibility checks fall back to the start
 * component name when the counters give no answer.
 */
package xmg.mobilebase.apm.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;
import xmg.mobilebase.putils.JsonUtils;
import app.monitor.ActivityLifecycleListener;
import app.monitor.AppInfoProvider;
import app.thread2.TaskExecutor;
import apm.info.CommonInfo;

/**
 * Fields filled by initApm stay null until it runs, so call it early in application startup before
 * using the getters.
 */
public class ApmManager {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile ApmManager instance;
    private String processName;
    private Application application;
    private String papmDir;
    private AppInfoProvider apmConfig;
    private WeakReference<Activity> topActivity;

    /**
     * Keys with non-empty values are merged into the so_uuid_map file by soUuidUpdater, and keys
     * with empty values are removed from it; getCustomInfo hands out this live map, so callers
     * edit it in place.
     */
    private ConcurrentHashMap<String, String> customInfo = new ConcurrentHashMap<>();

    /**
     * The counters are plain ints changed only by lifecycleCallback; started goes up and down,
     * while resumed is only ever incremented, so it counts resumes since init.
     */
    private int createdActivityCount;
    private int startedActivityCount;
    private int resumedActivityCount;
    /**
     * Stays -1 until the first background task in initApm sets it; saveProcessStartTimes and
     * saveMainProcessStartComp store whatever value it holds.
     */
    private long initTimeMillis = -1;
    private volatile boolean inReportService;
    private Set<String> runningProcessNames;
    /**
     * Zero means not yet read; reportLastProcessExit loads it from preferences once and then
     * reuses it.
     */
    private int lastProcessPid = 0;
    private int myPid;

    private volatile boolean inBackground = false;

    private final AtomicInteger busyCount = new AtomicInteger(0);

    /**
     * Start time passed to initApm, used as the process start only below API 24.
     */
    private long appStartElapsedTime;

    private HashSet<ActivityLifecycleListener> lifecycleListeners = new HashSet<>();

    /**
     * Stays null until loadLastProcessStartTimes runs, and is non-null afterwards.
     */
    private long[] processStartTimes;

    private ApmManager() {

    }

    /**
     * Runs once: after the first call, processStartTimes is non-null, so later calls return at the
     * guard. A stored "[1000,2000]" becomes {1000, 2000}; an empty string or a parse error leaves
     * an empty array, so saveProcessStartTimes can always iterate it.
     */
    private void loadLastProcessStartTimes() {
        synchronized (this) {
            if (processStartTimes != null) {
                return;
            }
            SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences();
            String jsonString = sharedPreferences.getString("process_last_start_time_1250", "");
            ApmLog.info("Papm", "initLastProcessesStartTime content is: " + jsonString);
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    int length = jsonArray.length();
                    processStartTimes = new long[length];
                    for (int i = 0; i < length; i++) {
                        processStartTimes[i] = jsonArray.getLong(i);
                    }
                } catch (Throwable e) {
                    ApmLog.error("Papm", "initLastProcessStartTime error.", e);
                }
            }
            if (processStartTimes == null) {
                processStartTimes = new long[0];
            }
        }
    }


    /**
     * Returns null if loadLastProcessStartTimes has not run yet.
     */
    @Nullable
    long[] getProcessStartTimes() {
        return processStartTimes;
    }



    /**
     * Uses a papm folder under the app's files directory; if getFilesDir throws, it builds the
     * usual per-user data path from the package name.
     */
    private void initPapmDir() {
        try {
            papmDir = application.getFilesDir() + File.separator + "papm";
        } catch (Throwable e) {
            papmDir = "/data/user/0/" + application.getPackageName() + "/files/papm".replace("/", File.separator);
        }
    }

    /**
     * Registered in initApm; the counters it keeps back isForeground, isVisible and
     * saveMainProcessStartComp.
     */
    ActivityLifecycleListener lifecycleCallback = new ActivityLifecycleListener() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            createdActivityCount++;
            // Only the first and second created activities record a milestone; later creations
            // just bump the counter.
            if (createdActivityCount == 1 || createdActivityCount == 2) {
                StartupTimeCostRecorder.Index index;
                if (createdActivityCount == 1) {
                    index = StartupTimeCostRecorder.Index.FIRST_ACTIVITY_CREATE;
                } else {
                    index = StartupTimeCostRecorder.Index.SECOND_ACTIVITY_CREATE;
                }
                StartupTimeCostRecorder.getInstance().record(index);
            }
            // Dispatch holds the same lock as addLifecycleListener, so a listener added
            // mid-dispatch waits until the loop ends.
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityCreated(activity, savedInstanceState);
                }
            }
            inBackground = false;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityDestroyed(activity);
                }
            }
            // Any destroy marks the app as in background, even if other activities are still
            // alive, until the next create or resume clears it.
            inBackground = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivityCount++;
            // Chosen by created count, not resume count: if only one activity was ever created and
            // it resumes twice, FIRST_ACTIVITY_RESUME is recorded twice.
            if (createdActivityCount == 1 || createdActivityCount == 2) {
                StartupTimeCostRecorder.Index index;
                if (createdActivityCount == 1) {
                    index = StartupTimeCostRecorder.Index.FIRST_ACTIVITY_RESUME;
                } else {
                    index = StartupTimeCostRecorder.Index.SECOND_ACTIVITY_RESUME;
                }
                StartupTimeCostRecorder.getInstance().record(index);
            }
            // Weak so the activity can be collected; getTopActivity then returns null.
            topActivity = new WeakReference<>(activity);
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityResumed(activity);
                }
            }
            inBackground = false;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivitySaveInstanceState(activity, outState);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityStarted(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Paired with the increment in onActivityStarted; isVisible treats a count above zero
            // as visible.
            startedActivityCount--;
            synchronized (lifecycleListeners) {
                for (ActivityLifecycleListener listener : lifecycleListeners) {
                    listener.onActivityStopped(activity);
                }
            }
        }
    };


    /**
     * Reads the previous run's pid before overwriting it with this pid, so the next launch can
     * look up this process's exit. Reversing the two steps would report the current process
     * instead.
     */
    private void reportLastProcessExit() {
        SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences();
        if (lastProcessPid == 0) {
            lastProcessPid = sharedPreferences.getInt("last_process_pid", 0);
            ApmLog.info("Papm", "pre process pid: " + lastProcessPid);
        }
        try {
            // Called with 0 when no pid was ever stored.
            ProcessReporter.getProcessExitInfo(lastProcessPid);
        } catch (Throwable e) {
            ApmLog.error("Papm", "printApplicationExitInfo error", e);
        }
        sharedPreferences.edit().putInt("last_process_pid", myPid).commit();
    }

    /**
     * Merges customInfo into the JSON map in so_uuid_map and rewrites the file only when something
     * changed; an empty result deletes the file.
     */
    private Runnable soUuidUpdater = new Runnable() {
        @Override
        public void run() {
            String soMapPicPath = ApmManager.this.getPapmDir() + File.separator + "so_uuid_map";
            File soMapPicFile = new File(soMapPicPath);
            Map<String, String> map = new HashMap<>();
            boolean hasChange = false;
            if (soMapPicFile.exists()) {
                String content = FileUtils.readFile(soMapPicPath);
                if (!TextUtils.isEmpty(content)) {
                    Map<String, String> tmpMap = JsonUtils.fromJson(content, Map.class);
                    if (tmpMap != null) {
                        map.putAll(tmpMap);
                    }
                }
            }
            // Example: file {"a":"1"} with customInfo {"a":"","b":"2"} removes a and adds b, then
            // writes {"b":"2"}.
            for (String key : ((AbstractMap<String, String>) customInfo).keySet()) {
                String value = customInfo.get(key);
                if (TextUtils.isEmpty(value)) {
                    if (map.containsKey(key)) {
                        hasChange = true;
                        map.remove(key);
                    }
                } else {
                    if (!value.equals(map.get(key))) {
                        hasChange = true;
                        map.put(key, value);
                    }
                }
            }
            // No difference from the file's contents, so no disk write.
            if (!hasChange) {
                return;
            }
            if (map.isEmpty()) {
                if (soMapPicFile.exists()) {
                    soMapPicFile.delete();
                }
                ApmLog.info("Papm", "updateSoUuid map is empty, return.");
                return;
            }
            String content = JsonUtils.toJson(map);
            if (TextUtils.isEmpty(content)) {
                ApmLog.info("Papm", "updateSoUuid content is empty, return.");
                return;
            }
            // write to a temp file first, then swap it in
            String uniqueTag = DeviceInfoUtil.getUniqueTag();
            // Suffixing the unique tag and elapsed time gives each write its own temporary path.
            File tmpFile = new File(soMapPicPath + "_" + uniqueTag + "_" + SystemClock.elapsedRealtime());
            FileUtils.writeToFile(content, tmpFile);
            ApmLog.info("Papm", "updateSoUuid tmp file path: " + tmpFile.getPath());
            // The old file is deleted before the rename, so for a moment there is no so_uuid_map
            // at all.
            if (soMapPicFile.exists()) {
                soMapPicFile.delete();
            }
            tmpFile.renameTo(soMapPicFile);
        }
    };


    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static ApmManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ApmManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ApmManager();
            return instance;
        }
    }

    /**
     * Needs loadLastProcessStartTimes to run first, since it reads processStartTimes directly.
     * With 10 stored entries the loop starts at index 1, drops the oldest and adds the current
     * time, so 10 are saved; with 3 stored, 4 are saved.
     */
    private void saveProcessStartTimes() {
        JSONArray jsonArray = new JSONArray();
        // keep at most the last 10 entries plus the current one
        for (int i = processStartTimes.length >= 10 ? 1 : 0; i < processStartTimes.length; i++) {
            jsonArray.put(processStartTimes[i]);
        }
        // initTimeMillis is set at the start of the same background task that calls this.
        jsonArray.put(initTimeMillis);
        SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences();
        sharedPreferences.edit().putString("process_last_start_time_1250", jsonArray.toString()).commit();
    }

    /**
     * Returns an empty set when the service or its process list is unavailable, never null.
     */
    private Set<String> queryRunningProcessNames() {
        Set<String> result = new HashSet<>();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return result;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return result;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            result.add(process.processName);
        }
        return result;
    }

    /**
     * True once any activity has resumed; otherwise the start component decides, e.g.
     * "com.x.MainActivity" gives true and "com.x.PushService" gives false.
     */
    public boolean isForeground() {
        int i = resumedActivityCount;
        if (i > 0) {
            return true;
        }
        // fall back to the component that started the process
        String processStartCompName = CommonInfo.getInstance().getProcessStartCompName();
        return !TextUtils.isEmpty(processStartCompName) && processStartCompName.contains("Activity");
    }

    /**
     * With no started activity, the start component is consulted only if nothing has resumed yet;
     * once an activity has resumed and all have stopped, this returns false.
     */
    public boolean isVisible() {
        if (startedActivityCount > 0) {
            return true;
        }
        if (resumedActivityCount == 0) {
            String processStartCompName = CommonInfo.getInstance().getProcessStartCompName();
            return !TextUtils.isEmpty(processStartCompName) && processStartCompName.contains("Activity");
        }
        return false;
    }

    /**
     * Fields and the lifecycle callback are set up synchronously, so activity events after this
     * call are counted; the rest runs on the task executor.
     */
    @SuppressLint("SdCardPath")
    public void initApm(@NonNull Application application,@NonNull String processName,@NonNull AppInfoProvider apmConfig,long applicationCreateElapsedRealTime) {
        this.application = application;
        this.processName = processName;
        this.myPid = android.os.Process.myPid();
        this.apmConfig = apmConfig;
        this.appStartElapsedTime = applicationCreateElapsedRealTime;
        initPapmDir();

        StartupTimeCostRecorder.getInstance().record(StartupTimeCostRecorder.Index.P_APM_INIT);
        application.registerActivityLifecycleCallbacks(lifecycleCallback);
        CommonInfo.getInstance().init(apmConfig);
        try {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Each step has its own try so a failure in one does not skip the steps after
                    // it.
                    try {
                        initTimeMillis = System.currentTimeMillis();
                    } catch (Throwable e) {
                        ApmLog.error("Papm", "init task error.0.", e);
                    }

                    try {
                        TaskExecutor.getInstance().getWorkHandler();
                    } catch (Throwable e) {
                        ApmLog.error("Papm", "init task error.1.", e);
                    }

                    try {
                        runningProcessNames = queryRunningProcessNames();
                    } catch (Throwable e) {
                        ApmLog.error("Papm", "init task error.2.", e);
                    }

                    try {
                        CommonInfo.getInstance().initAfterConfig();
                    } catch (Throwable e) {
                        ApmLog.error("Papm", "commonInitData asyncInitQuickly error.", e);
                    }
                    try {
                        // Order matters: the exit report reads the stored pid before it is
                        // overwritten, and loading must come before saving because saving reads
                        // processStartTimes.
                        reportLastProcessExit();
                        loadLastProcessStartTimes();
                        saveProcessStartTimes();
                    } catch (Throwable e) {
                        ApmLog.error("Papm", "init task error.3.", e);
                    }
                }
            });

            // Posting through the main handler means this second batch is only submitted to the
            // executor once the main thread reaches the posted message.
            TaskExecutor.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CommonInfo.getInstance().loadConfig();
                            } catch (Throwable e) {
                                ApmLog.info("Papm", "InitData.asyncInit error.");
                            }
                            try {
                                ProcessReporter.reportPreProcessExit();
                            } catch (Throwable e) {
                                ApmLog.error("Papm", "getPreProcessExitInfo error", e);
                            }
                            try {
                                // If the first task has not set initTimeMillis yet, -1 is stored
                                // as the start timestamp.
                                saveMainProcessStartComp();
                            } catch (Throwable e) {
                                ApmLog.error("Papm", "saveMainProcessInfo error", e);
                            }
                            try {
                                ProcessReporter.reportColdStart();
                            } catch (Throwable e) {
                                ApmLog.error("Papm", "reportUsageInfoOnColdStart error.", e);
                            }
                            try {
                                ProcessReporter.reportFrequentStartup();
                            } catch (Throwable e) {
                                ApmLog.error("Papm", "getProcessFrequentStartupInShortTime error", e);
                            }
                            try {
                                ProcessReporter.reportPreStartupTimeCost();
                            } catch (Throwable e) {
                                ApmLog.error("Papm", "getPreProcessStartupTimeCost error.", e);
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            ApmLog.error("Papm", "init error.", e);
        }
    }

    /**
     * Looks up the current process name and uses the current elapsed time as the start time.
     */
    public void initApm(@NonNull Application application,@NonNull AppInfoProvider apmConfig) {
        initApm(application, DeviceInfoUtil.getProcessName(application), apmConfig);
    }

    public void initApm(@NonNull Application application,@NonNull String processName,@NonNull AppInfoProvider apmConfig) {
        initApm(application, processName, apmConfig, SystemClock.elapsedRealtime());
    }

    public boolean isBusy() {
        return busyCount.get() > 0;
    }

    /**
     * Set in the crash report service's process, which only uploads and then exits.
     */
    public void setInReportService(boolean inReportService) {
        this.inReportService = inReportService;
    }

    /**
     * Calls must be paired; an extra false drives the count below zero, and isBusy stays false
     * until enough true calls bring it back above zero.
     */
    public void setBusy(boolean state) {
        if (state) {
            busyCount.incrementAndGet();
        } else {
            busyCount.decrementAndGet();
        }
    }

    /**
     * 进程的简短描述
     */
    private String processShortName;
    /**
     * Returns the text after the last colon, else "main", and caches it: "com.app:push" gives
     * "push", "com.app" gives "main". An empty suffix, as in "com.app:", is not cached and is
     * recomputed on every call.
     */
    public String getProcessShortName() {
        if (!TextUtils.isEmpty(processShortName)) {
            return processShortName;
        }
        String processName = getProcessName();
        if (TextUtils.isEmpty(processName)) {
            processShortName = "main";
        } else {
            if (processName.contains(":")) {
                processShortName = processName.substring(processName.lastIndexOf(":") + 1);
            } else {
                processShortName = "main";
            }
        }
        return processShortName;
    }

    /**
     * The main process is the one whose name equals the package name.
     */
    public boolean isMainProcess() {
        return this.processName.equals(application.getPackageName());
    }

    /**
     * Runs only in the main process. When no start component is known, it records
     * "unknownActivity" if an activity was created or the app is in the foreground, else
     * "unknown", and saves pid, component and start time as JSON.
     */
    void saveMainProcessStartComp() {
        if (!isMainProcess()) {
            return;
        }
        String processStartCompName = CommonInfo.getInstance().getProcessStartCompName();
        if (TextUtils.isEmpty(processStartCompName)) {
            if (createdActivityCount > 0 || DeviceInfoUtil.isAppForeground(application)) {
                processStartCompName = "unknownActivity";
            } else {
                processStartCompName = "unknown";
            }
        }
        SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pid", myPid);
            jsonObject.put("processStartCompName", processStartCompName);
            jsonObject.put("processStartTimeStamp", String.valueOf(getInitTimeMillis()));
            sharedPreferences.edit().putString("processStartCompName", jsonObject.toString()).commit();
            ApmLog.info("Papm.ApplicationExitInfo", "saveMainProcessStartCompName processStartCompName: " + jsonObject);
        } catch (Exception e) {
            ApmLog.error("Papm.ApplicationExitInfo", "saveProcessStartCompName error", e);
        }
    }

    /**
     * Reads from the multi-process "main" preferences and returns the stored fields only when the
     * stored pid equals the argument; otherwise it returns null.
     */
    @Nullable
    Map<String, String> getMainProcessInfo(int pid) {
        SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences("main", true);
        String pStartCompNameMainStr = sharedPreferences.getString("processStartCompName", "");
        ApmLog.info("Papm.ApplicationExitInfo", "getMainProcessInfo: " + pStartCompNameMainStr + " pid: " + pid);
        if (TextUtils.isEmpty(pStartCompNameMainStr)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(pStartCompNameMainStr);
            // optInt yields 0 when pid is absent, so such an entry matches only pid 0.
            int mainPid = jsonObject.optInt("pid");
            if (mainPid != pid) {
                ApmLog.info("Papm.ApplicationExitInfo", "getMainProcessInfo pid not equal, return");
                return null;
            }
            return JsonUtils.toStringMap(jsonObject);
        } catch (Exception e) {
            ApmLog.error("Papm.ApplicationExitInfo", "getMainProcessStartCompName error", e);
        }
        return null;
    }

    /**
     * Integer division truncates: 1999 ms gives 1.
     */
    public long getElapsedSeconds() {
        return getElapsedMillis() / 1000;
    }

    /**
     * On API 24 and up, the start comes from the OS process start time; below that, it is the time
     * passed to initApm.
     */
    public long getElapsedMillis() {
        return SystemClock.elapsedRealtime() - ProcessUtils.getStartElapsedRealtime(appStartElapsedTime);
    }

    public String getPapmDir() {
        return papmDir;
    }

    public int getLastProcessPid() {
        return lastProcessPid;
    }

    public int getMyPid() {
        return myPid;
    }

    public String getProcessName() {
        return processName == null ? "" : processName;
    }

    public long getInitTimeMillis() {
        return initTimeMillis;
    }

    public long getAppStartTime() {
        return ProcessUtils.getStartElapsedRealtime(appStartElapsedTime);
    }

    @NonNull
    public android.content.SharedPreferences getSharedPreferences() {
        return JsonSharedPreferences.getDefault();
    }

    @NonNull
    public android.content.SharedPreferences getSharedPreferences(String name, boolean multiProcess) {
        return JsonSharedPreferences.getInstance(name, multiProcess);
    }

    @Nullable
    public Activity getTopActivity() {
        return topActivity != null ? topActivity.get() : null;
    }

    public int getCreatedActivityCount() {
        return createdActivityCount;
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    @NonNull
    public AppInfoProvider getApmConfig() {
        return apmConfig;
    }

    @NonNull
    public Map<String, String> getCustomInfo() {
        return customInfo;
    }

    /**
     * Null until the first background task in initApm has filled it.
     */
    public Set<String> getRunningProcessNames() {
        return runningProcessNames;
    }

    /**
     * Listeners added later miss earlier events; the set ignores a listener that is already
     * registered.
     */
    public void addLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    /**
     * Builds the path only; nothing is created on disk here.
     */
    public File getMainPidReportedFile() {
        return new File(papmDir, "main_pid_reported");
    }

}
