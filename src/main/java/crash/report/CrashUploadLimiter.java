/*
 * Throttles crash, ANR and "wrong" reports per report type using SharedPreferences. canUploadCrash
 * looks up the interval and per-process limit for a type from CrashInitData and defers to
 * canUpload, which checks the time since the last recorded upload and the count already uploaded
 * by the current process. recordUpload is meant to follow an upload: it stores that upload's time
 * and md5 and the incremented per-process count that canUpload reads back. Keys are built from
 * typeName, so types 1, 2 and 3 keep separate records.
 */
package crash.report;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics2.DeviceInfoUtil;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.crash.data.CrashInitData;

public class CrashUploadLimiter {

    /**
     * Returns the first listed name that occurs as a substring of process, checked in array order,
     * or main when none does; for example app:support gives support. process must not be null.
     */
    public static String classifyProcess(String process) {
        String[] processName = new String[]{"ant", "titan", "support", "damon", "dexopt", "lifecycle"};

        for (String name : processName) {
            if (process.contains(name)) {
                return name;
            }
        }
        return "main";
    }

    public static boolean canUploadCrash(int type, long happenTime, String md5) {
        CrashInitData initData = CrashInitData.getInstance();
        long interval = initData.getLastTime(type);
        int limit = initData.getLimit(type);
        return canUpload(type, happenTime, interval, limit, md5);
    }

    /**
     * interval is compared in the same unit as happenTime and the stored time; with no prior
     * record the stored time defaults to 0.
     */
    public static boolean canUpload(int type, long happenTime, long interval, int limit, String md5) {
        String typeEnName = typeName(type);

        SharedPreferences sp = ApmManager.getInstance().getSharedPreferences();

        long lastUploadTs = sp.getLong("last_" + typeEnName + "_time_562", 0);
        String lastUploadMd5 = sp.getString("last_" + typeEnName + "_md5_570", "");

        // A repeat of the last uploaded md5 stretches the wait twentyfold, so an interval of 60000
        // becomes 1200000.
        if (lastUploadMd5.equals(md5)) {
            interval *= 20;
        }

        if (happenTime - lastUploadTs < interval) {
            ApmLog.info("Papm.Crash.Extra.Utils", "canUploadFrequent upload too frequent.");
            return false;
        }

        String previousUploadCount = sp.getString("previous_" + typeEnName + "_count_570", "");

        ApmLog.info("Papm.Crash.Extra.Utils", type + " : happenTime: " + happenTime + " lastHappenTime: " + lastUploadTs
                + " md5: " + md5 + " lastMd5: " + lastUploadMd5 + " previousCount: " + previousUploadCount);

        // With no stored counts the upload is allowed.
        if (TextUtils.isEmpty(previousUploadCount)) {
            return true;
        }

        // Counts are a JSON object keyed by process name; a process without an entry, or
        // unparsable JSON, is allowed. For example a stored count of 3 with limit 3 refuses.
        try {
            JSONObject previousCountJson = new JSONObject(previousUploadCount);
            String currentProcess = DeviceInfoUtil.getCurrentProcessName();
            if (previousCountJson.has(currentProcess)) {
                int count = previousCountJson.getInt(currentProcess);
                return count < limit;
            }
        } catch (JSONException e) {
            ApmLog.error("Papm.Crash.Extra.Utils", "", e);
        }
        return true;
    }

    /**
     * All writes go through one editor committed at the end, so if the stored count cannot be read
     * as an int the outer catch logs and none of the time, md5 or count changes are saved.
     */
    public static void recordUpload(int type, long happenTime, String md5) {
        String typeEnName = typeName(type);
        try {
            SharedPreferences sp = ApmManager.getInstance().getSharedPreferences();

            SharedPreferences.Editor editor = sp.edit();

            editor.putLong("last_" + typeEnName + "_time_562", happenTime);
            editor.putString("last_" + typeEnName + "_md5_570", md5);

            String key = "previous_" + typeEnName + "_count_570";
            String previousUploadCount = sp.getString(key, "");

            JSONObject previousUploadCountJson = null;

            if (!TextUtils.isEmpty(previousUploadCount)) {

                // Unparsable stored counts are dropped, and the object restarts with this process
                // at 1.
                try {
                    previousUploadCountJson = new JSONObject(previousUploadCount);
                } catch (Throwable e) {
                    ApmLog.error("Papm.Crash.Extra.Utils", "", e);
                }
            }
            String currentProcess = DeviceInfoUtil.getCurrentProcessName();
            // The first upload from this process starts at 1; otherwise the existing count goes up
            // by one.
            if (previousUploadCountJson == null || !previousUploadCountJson.has(currentProcess)) {
                if (previousUploadCountJson == null) {
                    previousUploadCountJson = new JSONObject();
                }
                previousUploadCountJson.put(currentProcess, 1);
            } else {
                previousUploadCountJson.put(currentProcess, previousUploadCountJson.getInt(currentProcess) + 1);
            }

            // commit writes synchronously, so the record is persisted before this method returns.
            editor.putString(key, previousUploadCountJson.toString()).commit();
        } catch (Exception e) {
            ApmLog.error("Papm.Crash.Extra.Utils", "", e);
        }
    }

    /**
     * Unknown types map to an empty name, so they all share one set of keys such as
     * last__time_562.
     */
    public static String typeName(int type) {
        if (type == 1) {
            return "crash";
        } else if (type == 2) {
            return "anr";
        } else if (type == 3) {
            return "wrong";
        }
        return "";
    }
}
