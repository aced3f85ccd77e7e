/*
 * Holds app and device metadata for performance reporting in one lazily created singleton that
 * every process shares. init must run first because it sets the provider and application that
 * later steps read. initAfterConfig restores cached ids from the safe-mode file and measures the
 * Android id and benchmark level. loadConfig then overwrites most fields from the provider,
 * snapshots immutable device data, registers page tracking in the main process and rewrites the
 * safe-mode file. getCustomData merges custom, common, process, package, time zone and battery
 * data into a fresh map for each report.
 */
package apm.info;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.monitor.ActivityLifecycleListener;
import app.monitor.AppInfoProvider;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;
import app.thread2.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

public class CommonInfo {
    private AppInfoProvider config;
    private Application application;
    private String channel = "";
    private String appVersion = "1.0.0";
    /**
     * Getters return these defaults until init or loadConfig assigns provider values. getDeviceId
     * treats a deviceId of "unknown" as unset.
     */
    private String reportUrl,uploadUrl, ua, appStore, deviceId = "unknown", userId = "00000", androidId = "unknown", deviceBrand = "unknown", cpuName = "unknown", internalNo = "1666666666666", country = "", appId = "10000", processName = "main", processStartCompName = "unknown";
    private boolean isDebug, isPreloaded = false, hasCpuInfo = false, isBackground, isDomestic = true, isGrayUser = false;
    private String sessionId = "";
    /**
     * -1 means not yet known. initAfterConfig replaces it with a stored or measured level.
     */
    private int deviceBenchmarkLevel = -1;
    private int appVersionCode,pageLimit,buildNumber;
    /**
     * commonData is built on first need by initImmutableData. customData and extraData hold
     * whatever the provider returned in loadConfig and stay null before it runs.
     */
    @Nullable
    private Map<String, String> commonData, customData, extraData;

    /**
     * volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    private static volatile CommonInfo instance;

    private CommonInfo() {
        // Gives a usable user agent of the form android/manufacturer/model/release until
        // loadConfig replaces it with the provider value.
        ua = "android/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
        appStore = "google play";
    }

    /**
     * Reads the application from ApmManager rather than the field, so it works before init. The
     * result is a JSON array string of split APK paths, a short reason text when info is missing,
     * or the exception message. The caller stores whichever comes back.
     */
    @NonNull
    private String getSplitSourceDirs() {
        JSONArray jsonArray = new JSONArray();
        try {
            ApplicationInfo applicationInfo = ApmManager.getInstance().getApplication().getApplicationInfo();
            if (applicationInfo == null) {
                return "applicationInfo is null";
            }
            String[] splitSourceDirs = applicationInfo.splitSourceDirs;
            if (splitSourceDirs == null) {
                return "splitSourceDirs is null";
            }
            for (String splitSourceDir : splitSourceDirs) {
                jsonArray.put(splitSourceDir);
            }
        } catch (Throwable e) {
            return e.getMessage();
        }

        return jsonArray.toString();
    }

    /**
     * Double-checked locking. The fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from both constructing it.
     */
    public static CommonInfo getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CommonInfo.class) {
            if (instance == null) {
                instance = new CommonInfo();
            }
        }
        return instance;
    }

    /**
     * Only the main process writes the file. The write runs on TaskExecutor, and the four fields
     * are read when the task runs, not when it is queued. updateCommonInfoFromCache reads the same
     * filesDir/safemode/common_info path back.
     */
    private void saveCommonInfoForSafeMode() {
        if (!ApmManager.getInstance().isMainProcess()) {
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uploadUrl", uploadUrl);
                    jsonObject.put("ua", ua);
                    jsonObject.put("userId", userId);
                    jsonObject.put("deviceId", deviceId);
                    String content = jsonObject.toString();
                    File safeModeDir = new File(application.getFilesDir() + File.separator + "safemode");
                    File commonInfoFile = new File(safeModeDir, "common_info");
                    FileUtils.writeFile(content, commonInfoFile);

                } catch (Throwable error) {
                    // A failed write is only logged, so loadConfig carries on regardless.
                    ApmLog.error("Papm", "saveCommonInfo4SafeMode error.", error);
                }
            }

        });
    }

    /**
     * Restores uploadUrl, ua, userId and deviceId from the safe-mode file before the provider is
     * queried. It needs application from init; without it the resulting exception is caught and
     * logged. Keys missing from the JSON come back as "" through optString, and empty values never
     * overwrite a field.
     */
    private void updateCommonInfoFromCache() {
        try {
            File safeModeDir = new File(application.getFilesDir() + File.separator + "safemode");
            File commonInfoFile = new File(safeModeDir, "common_info");
            if (!commonInfoFile.exists()) {
                ApmLog.info("Papm","updateCommonInfoFromCache file not exists");
                return;
            }

            String content = FileUtils.readFile(commonInfoFile.getPath());
            if (TextUtils.isEmpty(content)) {
                ApmLog.info("Papm","updateCommonInfoFromCache content is empty");
                return;
            }

            JSONObject jsonObject = new JSONObject(content);
            String uploadUrlFromCache = jsonObject.optString("uploadUrl");
            String uaFromCache = jsonObject.optString("ua");
            String userIdFromCache = jsonObject.optString("userId");
            String deviceIdFromCache = jsonObject.optString("deviceId");

            if (!TextUtils.isEmpty(uploadUrlFromCache)) {
                uploadUrl = uploadUrlFromCache;
            }

            if (!TextUtils.isEmpty(uaFromCache)) {
                ua = uaFromCache;
            }

            if (!TextUtils.isEmpty(userIdFromCache)) {
                userId = userIdFromCache;
            }

            if (!TextUtils.isEmpty(deviceIdFromCache)) {
                deviceId = deviceIdFromCache;
            }
        } catch (Throwable error) {
            ApmLog.error("Papm", "updateCommonInfoFromCache error", error);
        }
    }

    /**
     * Returns an empty map when the package manager or package info is absent. Dates use the
     * pattern yyyy.MM.dd in the default locale and time zone. On any exception the map keeps the
     * entries already added and gains "package_info" holding the message.
     */
    @NonNull
    private Map<String, String> getPackageInfoMap() {
        Map<String, String> packageInfoMap = new HashMap<>();
        try {
            Application application = ApmManager.getInstance().getApplication();
            PackageManager packageManager = application.getPackageManager();
            if (packageManager == null) {
				return packageInfoMap;
            }

            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            if (packageInfo == null) {
				return packageInfoMap;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            packageInfoMap.put("first_install_date", simpleDateFormat.format(new Date(packageInfo.firstInstallTime)));
            packageInfoMap.put("last_update_date", simpleDateFormat.format(new Date(packageInfo.lastUpdateTime)));
            String installerName = packageManager.getInstallerPackageName(application.getPackageName());
            // The installer key is left out when the package manager reports no installer.
            if (!TextUtils.isEmpty(installerName)) {
                packageInfoMap.put("installer_name", installerName);
            }
        } catch (Throwable error) {
            packageInfoMap.put("package_info", error.getMessage());
        }

        return packageInfoMap;
    }

    /**
     * Builds a new map and swaps it into commonData in one assignment, so readers see the old or
     * the new map whole. The Android id and benchmark level are copied at call time, so calling it
     * before initAfterConfig stores "unknown" and -1. The two try blocks are separate, so a Build
     * failure still keeps the id entries.
     */
    @NonNull
    public void initImmutableData() {
        Map<String, String> data = new HashMap<>();

        try {
            data.put("board", Build.BOARD);
            data.put("hardware", Build.HARDWARE);
            data.put("incremental", Build.VERSION.INCREMENTAL);
            data.put("abilist", Arrays.toString(Build.SUPPORTED_ABIS));
        } catch (Throwable error) {
            ApmLog.warn("Papm.CommonInitData", "getImmutableData error", error);
        }

        try {
            data.put("AndroidId", androidId);
            data.put("deviceBenchmarkLevel", String.valueOf(deviceBenchmarkLevel));
        } catch (Throwable error) {
            ApmLog.warn("Papm.CommonInitData", "getImmutableData error", error);
        }
        commonData = data;
    }

    /**
     * Sets config and application, which initAfterConfig and loadConfig dereference, so it has to
     * run before them. isDomestic is fixed here from internalNo through isOverseas. The URLs are
     * fetched with true as the second argument here and fetched again with false in loadConfig.
     */
    public void init(@NonNull AppInfoProvider product) {
        config = product;
        application = ApmManager.getInstance().getApplication();
        channel = product.getVersionName();
        appVersion = product.getPackageName();
        internalNo = product.internalNo();
        isDomestic = !isOverseas();
        uploadUrl = product.getSummary(isDomestic,true);
        reportUrl = product.getDetails(isDomestic,true);
        appId = product.getChannel();
        appVersionCode = product.getVersionCode();
        pageLimit = product.getProcessId();
        buildNumber = product.getNetworkType();
    }

    /**
     * Runs after init because it reads application. It runs before loadConfig so the Android id
     * and benchmark level are already set when loadConfig snapshots them. Cached ids restored here
     * last only until loadConfig overwrites them from the provider.
     */
    public void initAfterConfig() {
        updateCommonInfoFromCache();
        androidId = DeviceInfoUtil.getAndroidId(application);
        isDebug = DeviceInfoUtil.isDebuggable(application);
        deviceBenchmarkLevel = DeviceBenchmark.getDeviceBenchmarkLevel();
        // -1 means DeviceBenchmark had nothing stored, so the level is measured. It is saved back
        // on every call, whether read or measured.
        if (deviceBenchmarkLevel == -1) {
            deviceBenchmarkLevel = DeviceInfoUtil.measureDeviceBenchmarkLevel(application);
        }
        DeviceBenchmark.saveDeviceBenchmarkLevel(deviceBenchmarkLevel);
        // country is the country code of the configuration locale, or empty when that locale has
        // none.
        country = application.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Requires init first, because config is used without a null check. initImmutableData is
     * called after the assignments so commonData reflects the values set by initAfterConfig.
     */
    public void loadConfig() {
        ua = config.getOsVersion();
        processName = config.getDeviceId();
        appStore = config.getLanguage();
        deviceId = config.getProcessName();
        userId = config.getAppName();
        isPreloaded = config.isMainProcess();
        processStartCompName = config.getBrand();
        uploadUrl = config.getSummary(isDomestic,false);
        reportUrl = config.getDetails(isDomestic,false);
        hasCpuInfo = DeviceInfoUtil.isRooted();
        cpuName = DeviceInfoUtil.getCpuName();
        deviceBrand = config.getManufacturer();
        isGrayUser = config.isForeground();
        isBackground = config.isDebug();
        customData = config.getConfigs();
        extraData = config.getTags();
        initImmutableData();

        // Only the main process registers the callback, so page info is tracked and persisted by
        // one process; other processes read it through PageInfo.getPageInfo.
        if (ApmManager.getInstance().isMainProcess()) {
            ApmManager.getInstance().addLifecycleListener(lifecycleCallback);
        }

        saveCommonInfoForSafeMode();
        // Retry reading the device id later in case it was not available yet
        TaskExecutor.getInstance().getWorkHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = config.getProcessName();
                }
            }
        }, 10000L);
    }

    /**
     * Falls back to androidId when deviceId is empty or "unknown": deviceId "unknown" with
     * androidId "abc" gives "abc". If androidId is empty too, the result is "unknown".
     */
    @NonNull
    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId) || deviceId.equals("unknown")) {
            return !TextUtils.isEmpty(androidId) ? androidId : "unknown";
        }
        return deviceId;
    }

    /**
     * Returns a new map on each call. Groups are merged in order, and later keys overwrite earlier
     * ones: custom data, then commonData, then process, package, split, CPU and debug entries,
     * then time zone and battery. Each group has its own try block, so one failing source drops
     * only its own keys.
     */
    @NonNull
    public Map<String, String> getCustomData() {
        Map<String, String> map = new HashMap<>();

        try {
            if (customData != null && !customData.isEmpty()) {
                map.putAll(customData);
            }
        } catch (Throwable error) {
            ApmLog.error("Papm", "getCustomData error.", error);
        }

        try {
            // Builds commonData lazily when loadConfig has not run yet.
            if (commonData == null) {
                initImmutableData();
            }
            if (!commonData.isEmpty()) {
                map.putAll(commonData);
            }
        } catch (Throwable error) {
            ApmLog.error("Papm", "getCustomData error.", error);
        }

        try {
            String startCompName = getProcessStartCompName();
            // An empty start component name is reported as "unknown", so the key never carries an
            // empty value.
            if (TextUtils.isEmpty(startCompName)) {
                startCompName = "unknown";
            }
            map.put("processStartCompName", startCompName);
            map.put("createActivityCount", String.valueOf(ApmManager.getInstance().getCreatedActivityCount()));
            Map<String, String> packageInfoMap = getPackageInfoMap();
            if (!packageInfoMap.isEmpty()) {
                map.putAll(packageInfoMap);
            }

            map.put("splitSourceDirs", getSplitSourceDirs());
            map.put("cpuName", cpuName);
            map.put("isDebug", String.valueOf(isDebug));
        } catch (Throwable error) {
            ApmLog.error("Papm", "getCustomData error.", error);
        }

        try {
            TimeZone curTimeZone = TimeZone.getDefault();
            // Value is the zone display name, " : " and the zone id, for example "Central European
            // Standard Time : Europe/Berlin".
            map.put("timeZone", curTimeZone.getDisplayName() + " : " + curTimeZone.getID());
        } catch (Throwable error) {
            ApmLog.error("Papm", "getCustomData error.", error);
        }

        try {
            int batteryCapacity = DeviceInfoUtil.getBatteryCapacity();
            // A zero or negative capacity is treated as unknown and left out.
            if (batteryCapacity > 0) {
                map.put("BatteryCapacity", String.valueOf(batteryCapacity));
            }
        } catch (Throwable error) {
            ApmLog.error("Papm", "getCustomData error.", error);
        }

        return map;
    }

    /**
     * Only positive values count as known. 0 or -1 falls through to the level DeviceBenchmark has
     * stored.
     */
    public int getDeviceBenchmarkLevel() {
        if (deviceBenchmarkLevel > 0) {
            return deviceBenchmarkLevel;
        }
        return DeviceBenchmark.getDeviceBenchmarkLevel();
    }

    /**
     * Builds commonData on first use. Later calls return that same map instance until
     * initImmutableData runs again.
     */
    @NonNull
    public Map<String, String> getCommonData() {
        if (commonData == null) {
            initImmutableData();
        }
        return commonData;
    }

    @NonNull
    public String getInternalNo() {
        return internalNo;
    }

    public String getLastPageUrl() {
        return PageInfo.getLastPageUrl();
    }

    @NonNull
    public String getDeviceBrand() {
        return deviceBrand;
    }

    public Map<String, String> getPageInfo() {
        return PageInfo.getPageInfo();
    }

    public Map<String, String> getPageInfoById(@NonNull String pid) {
        return PageInfo.getPageInfoById(pid);
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    @Nullable
    public String getProcessStartCompName() {
        return processStartCompName;
    }

    @Nullable
    public String getProcessName() {
        return processName;
    }

    @NonNull
    public String getUa() {
        return ua;
    }

    @NonNull
    public String getUploadUrl() {
        return uploadUrl;
    }

    @NonNull
    public String getReportUrl() {return reportUrl; }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isPreloaded() {
        return isPreloaded;
    }

    /**
     * True only when internalNo starts with "100000000000". The default "1666666666666" gives
     * false, so init would set isDomestic to true.
     */
    @Nullable
    public boolean isOverseas() {
        return internalNo.startsWith("100000000000");
    }

    public boolean isGrayUser() {
        return isGrayUser;
    }

    public boolean isDomestic() {
        return isDomestic;
    }

    /** Whether the device is rooted (an su binary in /system/bin or /system/xbin). */
    public boolean hasCpuInfo() {
        return hasCpuInfo;
    }

    public boolean isBackground() {
        return isBackground;
    }

    @NonNull
    public String getAndroidId() {
        return androidId;
    }

    @NonNull
    public String getChannel() {
        return channel;
    }

    @NonNull
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public String getAppStore() {
        return appStore;
    }

    public String getCountry() {
        return country;
    }

    @NonNull
    public Map<String, String> getExtraData() {
        if (extraData == null) {
            return new HashMap<>();
        }
        return extraData;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * A fixed constant, not taken from the provider.
     */
    public int getSdkVersionCode() {
        return 10332;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    /**
     * Registered in loadConfig for the main process only. Both events drop any pending update and
     * post one at the front of the work handler queue, so a burst of resumes and stops leaves one
     * update that runs before other queued work. updatePageInfoTask is declared later but is read
     * only when an event fires, after construction.
     */
    ActivityLifecycleListener lifecycleCallback = new ActivityLifecycleListener() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            Handler workThread = TaskExecutor.getInstance().getWorkHandler();
            workThread.removeCallbacks(updatePageInfoTask);
            workThread.postAtFrontOfQueue(updatePageInfoTask);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            Handler workThread = TaskExecutor.getInstance().getWorkHandler();
            workThread.removeCallbacks(updatePageInfoTask);
            workThread.postAtFrontOfQueue(updatePageInfoTask);
        }
    };

    /**
     * Both callbacks share this one instance so that removeCallbacks can find and drop the pending
     * post.
     */
    private Runnable updatePageInfoTask = new Runnable() {
        @Override
        public void run() {
            PageInfo.updatePageInfo();
        }

    };
}
