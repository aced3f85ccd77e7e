/*
 * Tracks how long a process took to reach each startup milestone and keeps the latest snapshot in
 * SharedPreferences under "startup_time_cost". record stores a capped count in the slot for its
 * Index. It then writes, on a TaskExecutor task, a JSON snapshot of all slots with the pid,
 * process time and starting component. At SECOND_ACTIVITY_RESUME it reports the snapshot and
 * clears the stored value instead. Before writing, the first task loads the stored value into
 * cachedContent, so getProcessStartupTimeCost answers from what an earlier write left behind.
 */
package xmg.mobilebase.apm.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.diagnostics2.DeviceInfoUtil;
import apm.info.CommonInfo;
import app.thread2.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StartupTimeCostRecorder {

    private static StartupTimeCostRecorder INSTANCE = new StartupTimeCostRecorder();

    /**
     * The order of the constants fixes both the slot in timeCosts and the position in the stored
     * JSON array, so reordering misreads snapshots already saved.
     */
    enum Index {
        P_APM_INIT, FIRST_ACTIVITY_CREATE, FIRST_ACTIVITY_RESUME, SECOND_ACTIVITY_CREATE, SECOND_ACTIVITY_RESUME
    }

    private volatile int[] timeCosts;
    /**
     * Taken when the eager singleton is built, that is, when this class is initialised.
     */
    private long startTimeMillis;
    private volatile String cachedContent;

    private StartupTimeCostRecorder() {
        timeCosts = new int[Index.values().length];
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns null only when the array is absent. A slot whose entry is missing or not an int is
     * logged and left at 0, so [3, 5] parses as 3, 5, 0, 0, 0.
     */
    public static int[] parseTimeCosts(@NonNull JSONObject data) {
        JSONArray timeCostArray = data.optJSONArray("startupTimeCost");
        if (timeCostArray == null) {
            return null;
        }
        int[] timeCosts = new int[Index.values().length];
        for (int i = 0; i < timeCosts.length; i++) {
            try {
                timeCosts[i] = timeCostArray.getInt(i);
            } catch (JSONException e) {
                ApmLog.logFatal("Papm.StartupTimeCost", "getTimeCostWhen error. ", e);
            }
        }
        return timeCosts;
    }

    @Nullable
    public JSONObject getProcessStartupTimeCost(int pid) {
        ApmLog.logWarning("Papm.StartupTimeCost", "getProcessStartupTimeCost content: " + cachedContent);
        if (TextUtils.isEmpty(cachedContent)) {
            return null;
        }
        try {
            JSONObject data = new JSONObject(cachedContent);
            // A snapshot with no processId reads as 0, and one from another process yields null.
            return pid == data.optInt("processId") ? data : null;
        } catch (Exception e) {
            ApmLog.logFatal("Papm.StartupTimeCost", "getProcessStartupTimeCost error. ", e);
            return null;
        }
    }

    public void record(final Index index) {
        // Divides by 1000 rounding half up, then caps at 30: 1499 gives 1, 2500 gives 3, and 45000
        // gives 30.
        int timeCost = (int) ((ApmManager.getInstance().getElapsedMillis() + 500L) / 1000L);
        this.timeCosts[index.ordinal()] = timeCost > 30 ? 30 : timeCost;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                // The array is read when the task runs, so the snapshot can already include slots
                // filled by later record calls.
                for (int i = 0; i < timeCosts.length; i++) {
                    array.put(timeCosts[i]);
                }
                try {
                    object.put("processId", ApmManager.getInstance().getMyPid());
                    object.put("startupTimeCost", array);
                    object.put("processTime", DeviceInfoUtil.formatTime(startTimeMillis));
                    String processStartCompName = CommonInfo.getInstance().getProcessStartCompName();
                    object.put("processStartCompName", TextUtils.isEmpty(processStartCompName) ? "unknown" : processStartCompName);
                } catch (JSONException e) {
                    ApmLog.logFatal("Papm.StartupTimeCost", "build data error.", e);
                }

                SharedPreferences sharedPreferences = ApmManager.getInstance().getSharedPreferences();
                // Assigned only while null, so the first value read, or empty text when nothing
                // was stored, is kept for the rest of the process.
                if (cachedContent == null) {
                    cachedContent = sharedPreferences.getString("startup_time_cost", "");
                }

                if (index == Index.SECOND_ACTIVITY_RESUME) {
                    ProcessReporter.reportStartupTimeCost(object, ApmManager.getInstance().getMyPid());
                    // Clearing the stored value means the next process finds nothing to cache and
                    // gets null from getProcessStartupTimeCost.
                    sharedPreferences.edit().putString("startup_time_cost", "").commit();
                } else {
                    sharedPreferences.edit().putString("startup_time_cost", object.toString()).commit();
                }
            }
        });
    }


    public static String getProcessTime(@NonNull JSONObject data) {
        return data.optString("processTime");
    }

    public static StartupTimeCostRecorder getInstance() {
        return INSTANCE;
    }
}
