/*
 * Helps the crash and ANR reporting code with four jobs: persisting recent crash and ANR events,
 * probing runtime state, building the map from native library name to build UUID, and logging the
 * files in the APM directory. Two static deques hold the recent events. They are filled lazily
 * from shared preferences by loadPreviousInfos, then appended to and written back by
 * recordCrashInfo and recordAnrInfo. getSoUuidMap layers three UUID sources, with later sources
 * overriding earlier ones. parseBuildId turns BuildId text lines into the same name-to-UUID shape.
 */
package app.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import util.file.FileUtils;
import xmg.mobilebase.putils.JsonUtils;
import app.safe.SafeIntParser;
import apm.info.CommonInfo;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.ProcessUtils;
import xmg.mobilebase.apm.crash.data.CrashOrAnrSimpleInfo;

public class CrashPluginHelper {

    /**
     * Recent crash events, oldest first. It stays null until loadPreviousInfos runs, and the
     * record methods call that load on first use.
     */
    private static Deque<CrashOrAnrSimpleInfo> previousCrashInfos;
    private static Deque<CrashOrAnrSimpleInfo> previousAnrInfos;

    /**
     * Uses apply, so the four keys are removed asynchronously, unlike the synchronous commit used
     * by the record methods.
     */
    static void clearLastInfos() {
        ApmManager.getInstance().getSharedPreferences().edit().remove("last_crash_info").remove("last_anr_info").remove("last_wrong_info").remove("lastPageInfo").apply();
    }

    /**
     * Replaces both deques together, even when only one of them was null. An empty or absent
     * preference gives an empty list.
     */
    public static void loadPreviousInfos() {
        String result = ApmManager.getInstance().getSharedPreferences().getString("previousCrashInfo", "");
        if (TextUtils.isEmpty(result)) {
            previousCrashInfos = new LinkedList<>();
        } else {
            previousCrashInfos = new LinkedList<>(JsonUtils.parseList(result, CrashOrAnrSimpleInfo.class));
        }
        result = ApmManager.getInstance().getSharedPreferences().getString("previousAnrInfo", "");
        if (TextUtils.isEmpty(result)) {
            previousAnrInfos = new LinkedList<>();
        } else {
            previousAnrInfos = new LinkedList<>(JsonUtils.parseList(result, CrashOrAnrSimpleInfo.class));
        }
    }

    /**
     * Returns true only during hour "00", and then only if the current minute is at or below a
     * random value from 0 to 59. For example, at 00:20 the chance is 40 in 60. At 00:59 only a
     * draw of 59 passes. If the minute fails to parse, it stays 0 and passes any draw.
     */
    static boolean isFirstHalfHour() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
        String hour = sdf.format(new Date(System.currentTimeMillis()));
        int minute = 0;
        try {
            sdf = new SimpleDateFormat("mm", Locale.getDefault());
            minute = SafeIntParser.parseInt(sdf.format(new Date(System.currentTimeMillis())));
        } catch (Exception e) {
        }
        ApmLog.info("Papm.Crash.PluginHelper", "isFirstHalfHourOfOneDay hour is: " + hour + " ,minutes: " + minute);
        Random rand = new Random();
        int min = rand.nextInt(60);
        return "00".equals(hour) && minute <= min;
    }

    /**
     * Returns true if any running process name ends with ":report". It returns false when the
     * service is missing, when the query throws, or when the list is null or empty.
     */
    static boolean isReportProcessRunning() {
        ActivityManager am = (ActivityManager) ApmManager.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = null;
        try {
            processInfos = am.getRunningAppProcesses();
        } catch (Throwable throwable) {
            ApmLog.warn("Papm.Crash.PluginHelper", "", throwable);
        }
        if (processInfos == null || processInfos.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo == null || TextUtils.isEmpty(processInfo.processName)) {
                continue;
            }
            if (processInfo.processName.endsWith(":report")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the map in three layers. First come the asset "so_uuid" entries for one ABI. Next,
     * the local "so_uuid_map" file overlays them. Finally, custom info edits that file layer
     * before it is copied over the asset entries. A JSON error in the asset is caught and leaves
     * the asset layer empty.
     */
    @NonNull
    public static Map<String, String> getSoUuidMap() {

        Map<String, String> soUuidMap = new HashMap<>();


        String archSoUuidJson = FileUtils.readAsset(ApmManager.getInstance().getApplication(), "so_uuid");

        if (!TextUtils.isEmpty(archSoUuidJson)) {
            try {
                JSONObject object = new JSONObject(archSoUuidJson);
                // Picks arm64-v8a only on a 64-bit process whose asset has that key. Otherwise it
                // picks armeabi-v7a if present, else armeabi. A 64-bit process without an
                // arm64-v8a key therefore uses armeabi-v7a.
                String arch = "armeabi";
                if (ProcessUtils.is64Bit() && object.has("arm64-v8a")) {
                    arch = "arm64-v8a";
                } else if (object.has("armeabi-v7a")) {
                    arch = "armeabi-v7a";
                }
                JSONObject jsonObject = object.optJSONObject(arch);
                if (jsonObject != null) {
                    Map<String, String> map = JsonUtils.jsonObjectToMap(jsonObject);
                    if (map != null && !map.isEmpty()) {
                        soUuidMap.putAll(map);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Map<String, String> sharedSoUuidMap = new HashMap<>();
        File file = new File(ApmManager.getInstance().getPapmDir() + File.separator + "so_uuid_map");
        if (file.exists()) {
            String localSoUuidJson = FileUtils.readFile(file.getPath());
            if (!TextUtils.isEmpty(localSoUuidJson)) {
                Map<String, String> map = JsonUtils.fromJsonType(localSoUuidJson, TypeToken.get(Map.class));
                if (map != null && !map.isEmpty()) {
                    sharedSoUuidMap.putAll(map);
                }
            }
        }

        //当出现动态化so的，使用动态化的
        Map<String, String> dynamicSoUuidMap = ApmManager.getInstance().getCustomInfo();
        ApmLog.info("Papm.Crash.PluginHelper", "dynamicSoUuidMap: " + dynamicSoUuidMap.toString());
        // An empty UUID deletes the key from the file layer only. A matching entry from the asset
        // layer still reaches the result.
        if (!dynamicSoUuidMap.isEmpty()) {
            for (String key : dynamicSoUuidMap.keySet()) {
                String uuid = dynamicSoUuidMap.get(key);
                if (TextUtils.isEmpty(uuid)) {
                    if (sharedSoUuidMap.containsKey(key)) {
                        sharedSoUuidMap.remove(key);
                    }
                } else {
                    sharedSoUuidMap.put(key, uuid);
                }
            }
        }

        if (!sharedSoUuidMap.isEmpty()) {
            ApmLog.info("Papm.Crash.PluginHelper", "cache soUuidMap: " + sharedSoUuidMap.toString());
            // Entries from the file and custom-info layers replace asset entries that have the
            // same library name.
            soUuidMap.putAll(sharedSoUuidMap);
        }

        ApmLog.info("Papm.Crash.PluginHelper", "final soUuidMap: " + soUuidMap.toString());

        return soUuidMap;
    }

    @NonNull
    public static Map<String, String> parseBuildId(@Nullable String buildId) {
        ApmLog.info("Papm.Crash.PluginHelper", "buildId is: " + buildId);
        Map<String, String> soUuidMap = new HashMap<>();
        if (TextUtils.isEmpty(buildId)) {
            return soUuidMap;
        }

        String[] buildIds = buildId.split("\n");
        for (String id : buildIds) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            String[] arr = id.split(" \\(BuildId: ");
            if (arr.length < 2) {
                continue;
            }
            String path = arr[0]; // /data/app/*.apk!/lib/armeabi/libxxxx.so
            String name = path.substring(path.contains("/") ? path.lastIndexOf("/") + 1 : 0, path.length());    // libxxx.so
            String buildIdString = arr[1]; //81c4a69b3718638d37de20f17468039b6b99b8f3.)
            buildIdString = buildIdString.substring(0, buildIdString.indexOf(".")); // 81c4a69b3718638d37de20f17468039b6b99b8f3
            if (buildIdString.length() < 32) {
                continue;
            }
            // A 40-character id such as the example above keeps its last 32 characters, giving
            // 3718638d37de20f17468039b6b99b8f3.
            buildIdString = buildIdString.substring(buildIdString.length() - 32, buildIdString.length());
            soUuidMap.put(name, buildIdString);
        }
        ApmLog.info("Papm.Crash.PluginHelper", "soUuidMap : " + soUuidMap);
        return soUuidMap;
    }

    /**
     * Runs only in the main process, identified by a process name equal to the package name,
     * ignoring case. It logs each path with its size in bytes and skips paths containing
     * "placeholder".
     */
    static void printPapmFiles() {
        if (!ApmManager.getInstance().getApplication().getPackageName().equalsIgnoreCase(ApmManager.getInstance().getProcessName())) {
            return;
        }
        List<String> fileList;
        File dir = null;
        try {
            dir = new File(ApmManager.getInstance().getPapmDir());
        } catch (Throwable ignore) {
        }
        if (dir == null) {
            return;
        }
        fileList = FileUtils.listFilePaths(dir);
        if (fileList != null && !fileList.isEmpty()) {
            ApmLog.info("Papm.Crash.PluginHelper", "printFilesOfPapm: \n");
            for (String name : fileList) {
                if (name.contains("placeholder")) {
                    continue;
                }
                try {
                    ApmLog.info("Papm.Crash.PluginHelper", name + "\t" + new File(name).length());
                } catch (Throwable e) {
                    ApmLog.error("Papm.Crash.PluginHelper", "printFilesOfPapm fail", e);
                }
            }
        }
    }

    /**
     * The class lock guards the lazy load, and the deque's own lock then serializes the append and
     * the write. Because entries are trimmed only when the size exceeds 10, the deque holds at
     * most 11 entries: at 11, one is removed and one added.
     */
    public static void recordAnrInfo(long currentTimeMillis) {
        synchronized (CrashPluginHelper.class) {
            if (previousAnrInfos == null) {
                loadPreviousInfos();
            }
        }
        synchronized (previousAnrInfos) {
            if (previousAnrInfos.size() > 10) {
                previousAnrInfos.removeFirst();
            }
            String frontActivity = CommonInfo.getInstance().getProcessStartCompName();
            if (frontActivity == null) {
                frontActivity = "";
            }
            previousAnrInfos.add(new CrashOrAnrSimpleInfo(currentTimeMillis, frontActivity));
            String json = JsonUtils.toJson(previousAnrInfos);
            // commit writes synchronously before returning, so the updated list is stored by the
            // time the method ends.
            ApmManager.getInstance().getSharedPreferences().edit().putString("previousAnrInfo", json).commit();
        }
    }

    /**
     * Follows the same load, trim and persist steps as recordAnrInfo, on the crash deque. When
     * noNeedFrontActivity is true, the event is stored with an empty component name instead of
     * querying CommonInfo.
     */
    public static void recordCrashInfo(long currentTimeMillis, boolean noNeedFrontActivity) {
        synchronized (CrashPluginHelper.class) {
            if (previousCrashInfos == null) {
                loadPreviousInfos();
            }
        }
        synchronized (previousCrashInfos) {

            if (previousCrashInfos.size() > 10) {
                previousCrashInfos.removeFirst();
            }
            String frontActivity;
            if (noNeedFrontActivity) {
                frontActivity = "";
            } else {
                frontActivity = CommonInfo.getInstance().getProcessStartCompName();
            }

            if (frontActivity == null) {
                frontActivity = "";
            }
            previousCrashInfos.add(new CrashOrAnrSimpleInfo(currentTimeMillis, frontActivity));
            String json = JsonUtils.toJson(previousCrashInfos);
            ApmManager.getInstance().getSharedPreferences()
                    .edit()
                    .putString("previousCrashInfo", json)
                    .commit();
        }
    }
}
