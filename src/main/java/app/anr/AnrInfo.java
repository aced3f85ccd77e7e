/*
 * Holds one ANR record in public fields that Gson serializes under the given names, and assembles
 * it through the nested builder. The builder fills a single private AnrInfo: most setters copy
 * their argument, setRealVersionCode parses a string, and setThreadsInfo derives two forms of the
 * main-thread stack from a ThreadInfo's frames. build returns null unless setThreadsInfo produced
 * a non-empty stack. Otherwise it adds the process name from the application, and adds Runtime
 * memory figures only when simpleLevel is false. toString serializes the whole record through
 * JsonUtils.
 */
package app.anr;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.diagnostics2.DeviceInfoUtil;
import xmg.mobilebase.putils.JsonUtils;
import app.safe.SafeIntParser;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.RecordItem;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class AnrInfo {

    @SerializedName("pid")
    public String pid;

    @SerializedName("happenTime")
    public long happenTime;

    @SerializedName("isForeground")
    public boolean isForeground;

    @SerializedName("processName")
    public String processName;

    @SerializedName("appVersion")
    public String appVersion;

    @SerializedName("totalMemory")
    public long totalMemory;

    @SerializedName("maxMemory")
    public long maxMemory;

    @SerializedName("freeMemory")
    public long freeMemory;

    @SerializedName("internalNo")
    public String internalNo;

    @SerializedName("deviceId")
    public String deviceId;

    @SerializedName("userId")
    public String userId;

    // Initialised here so putExtraInfo can call putAll at once. Entries pile up over calls, and a
    // repeated key keeps the value from the later call.
    @NonNull
    @SerializedName("extraInfo")
    public Map<String, String> extraInfo = new HashMap<>();

    @SerializedName("usageDuration")
    public long usageDuration;

    // Stays null until setThreadsInfo gets a non-empty frame list. build returns null while it is
    // null, so any record that build returns has it set.
    @NonNull
    @SerializedName("mainThreadStack")
    public List<String> mainThreadStack;

    // JSON array text holding one object per frame. It is set together with mainThreadStack from
    // the same frame list.
    @SerializedName("formatMainThreadStack")
    public String formatMainThreadStack;

    @SerializedName("realVersionCode")
    public int realVersionCode;

    // Private so that records are created only through AnrInfoBuilder.
    private AnrInfo() {
        // do nothing
    }

    @NonNull
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    public static class AnrInfoBuilder {
        /**
         * Every setter mutates this one instance, and build hands back that same object. Setters
         * called after build therefore change a record already returned.
         */
        private AnrInfo report = new AnrInfo();

        private AnrInfoBuilder() {
            // do nothing
        }

        /**
         * Converts each RecordItem with JsonUtils.toJsonObject and drops items that convert to
         * null. For example, three frames where one fails give a two-element array. A null or
         * empty list gives null, not "[]".
         */
        @Nullable
        private String formatMainThreadStack(@Nullable List<RecordItem> itemList) {
            if (itemList == null || itemList.isEmpty()) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (RecordItem item : itemList) {
                JSONObject object = JsonUtils.toJsonObject(item);
                if (object != null) {
                    array.put(object);
                }
            }
            return array.toString();
        }

        /**
         * Keeps only each item's label, in frame order, null labels included. A null or empty list
         * returns null, which later makes build return null.
         */
        @Nullable
        private List<String> collectMainThreadStack(@Nullable List<RecordItem> itemList) {
            if (itemList == null || itemList.isEmpty()) {
                return null;
            }
            List<String> mainThreadStack = new ArrayList<>();
            for (RecordItem item : itemList) {
                mainThreadStack.add(item.label);
            }
            return mainThreadStack;
        }

        public static AnrInfoBuilder newBuilder() {
            return new AnrInfoBuilder();
        }

        public AnrInfoBuilder setAppVersion(String appVersion) {
            report.appVersion = appVersion;
            return this;
        }

        public AnrInfoBuilder setDeviceId(@Nullable String deviceId) {
            report.deviceId = deviceId;
            return this;
        }

        public AnrInfoBuilder putExtraInfo(@NonNull Map<String, String> extraInfo) {
            report.extraInfo.putAll(extraInfo);
            return this;
        }

        public AnrInfoBuilder setHappenTime(long happenTime) {
            report.happenTime = happenTime;
            return this;
        }

        public AnrInfoBuilder setInternalNo(String internalNo) {
            report.internalNo = internalNo;
            return this;
        }

        public AnrInfoBuilder setForeground(boolean isForeground) {
            report.isForeground = isForeground;
            return this;
        }

        public AnrInfoBuilder setPid(@NonNull String pid) {
            report.pid = pid;
            return this;
        }

        /**
         * The field is an int, so the string goes through SafeIntParser.parseInt before it is
         * stored.
         */
        public AnrInfoBuilder setRealVersionCode(String realVersionCode) {
            report.realVersionCode = SafeIntParser.parseInt(realVersionCode);
            return this;
        }

        public AnrInfoBuilder setUsageDuration(long usageDuration) {
            report.usageDuration = usageDuration;
            return this;
        }

        public AnrInfoBuilder setUserId(@Nullable String userId) {
            report.userId = userId;
            return this;
        }

        /**
         * Both stack forms come from the same getFrames list. A thread with no frames leaves
         * mainThreadStack null and blocks build.
         */
        public AnrInfoBuilder setThreadsInfo(@NonNull ThreadInfo threadInfo) {
            report.mainThreadStack = collectMainThreadStack(threadInfo.getFrames());
            report.formatMainThreadStack = formatMainThreadStack(threadInfo.getFrames());
            return this;
        }

        /**
         * Must come after setThreadsInfo. The process name and memory values are read here at
         * build time, not when the setters run.
         */
        public AnrInfo build(boolean simpleLevel) {
            if (report.mainThreadStack == null) {
                return null;
            }

            Application app = ApmManager.getInstance().getApplication();
            report.processName = DeviceInfoUtil.getProcessName(app);

            // With simpleLevel true, totalMemory, maxMemory and freeMemory keep their default of
            // 0.
            if (!simpleLevel) {
                report.totalMemory = Runtime.getRuntime().totalMemory();
                report.maxMemory = Runtime.getRuntime().maxMemory();
                report.freeMemory = Runtime.getRuntime().freeMemory();
            }

            return report;
        }
    }
}
