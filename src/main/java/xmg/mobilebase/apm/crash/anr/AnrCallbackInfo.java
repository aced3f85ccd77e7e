/*
 * Carries the details reported to an ANR callback: app and process identity, memory figures, the
 * main-thread stack as lines and as JSON, and extra key-value pairs. Instances come only from the
 * nested Builder. Its `build` rejects data without a stack, fills in the process name and, unless
 * asked not to, samples Runtime memory. `toString` serializes the object to JSON through JsonUtil.
 */
package xmg.mobilebase.apm.crash.anr;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import version.VersionUtil;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.StackFrame;
import xmg.mobilebase.apm.common.utils.AppUtil;
import xmg.mobilebase.apm.common.utils.JsonUtil;

@Keep
public class AnrCallbackInfo {
    // base info
    public String appVersion;
    @SuppressWarnings("unused")
    public long happenTime;
    /**
     * The three memory fields are bytes taken from Runtime in `build`; they stay 0 when `build` is
     * called with `onlySwapRecoverStack` true.
     */
    public long maxMemory;
    public long totalMemory;
    public long freeMemory;
    public String processName;
    public String pid;
    public String deviceId;

    @SuppressWarnings("WeakerAccess")
    public String userId;
    @SuppressWarnings("WeakerAccess")
    public boolean isForeground;
    @SuppressWarnings("WeakerAccess")
    public long usageDuration;

    /**
     * Holds one entry per frame's `line`. It stays null when the frame list is null or empty, and
     * `build` then returns null.
     */
    @NonNull
    public List<String> mainThreadStack;
    /**
     * A JSON array string of the frames; any frame that StackFormatter turns into null is left
     * out.
     */
    public String formatMainThreadStack;

    public String internalNo;
    public int realVersionCode;

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public Map<String, String> extraInfo = new HashMap<>();  // 存放需要在回调中返回的信息

    @Override
    @NonNull
    public String toString() {
        return JsonUtil.toJson(this);
    }

    private AnrCallbackInfo() {
    }

    public static class Builder {
        /**
         * Every setter mutates this single instance, and `build` returns it, so a later setter
         * call also changes the object already built.
         */
        private AnrCallbackInfo info = new AnrCallbackInfo();

        private Builder() {
        }

        @SuppressWarnings("WeakerAccess")
        public static Builder create() {
            return new Builder();
        }

        @Nullable
        private String toStackJson(@Nullable List<StackFrame> stacks) {
            if (stacks == null || stacks.isEmpty() == true) {
                return null;
            }

            JSONArray array = new JSONArray();
            for (StackFrame s : stacks) {
                JSONObject obj = StackFormatter.toJson(s);
                if (obj != null) {
                    array.put(obj);
                }
            }

            // With two convertible frames the result is a JSON array string holding two objects.
            return array.toString();
        }

        @Nullable
        private List<String> toStackLines(@Nullable List<StackFrame> stacks) {
            if (stacks == null || stacks.isEmpty()) {
                return null;
            }

            List<String> list = new ArrayList<>();

            for (StackFrame s : stacks) {
                list.add(s.line);
            }

            return list;
        }

        public Builder setAppVersion(String version) {
            info.appVersion = version;
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public AnrCallbackInfo build(boolean onlySwapRecoverStack) {
            // no info without a main thread stack
            if (info.mainThreadStack == null) {
                // A Builder on which `setMainThreadStack` was never called, or was given no
                // frames, yields null.
                return null;
            }
            Application application = ApmManager.getInstance().getApplication();
            info.processName = AppUtil.getProcessName(application);

            // When true, only the process name is refreshed and the memory fields stay unset.
            if (!onlySwapRecoverStack) {
                info.totalMemory = Runtime.getRuntime().totalMemory();
                info.maxMemory = Runtime.getRuntime().maxMemory();
                info.freeMemory = Runtime.getRuntime().freeMemory();
            }

            return info;
        }

        public Builder setDeviceId(@Nullable String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder putAllExtraInfo(@NonNull Map<String, String> extraInfo) {
            // Entries are copied into the existing map, so later calls add keys and overwrite
            // duplicates.
            info.extraInfo.putAll(extraInfo);
            return this;
        }

        public Builder setHappenTime(long happenTime) {
            info.happenTime = happenTime;
            return this;
        }

        public Builder setInternalNo(String internalNo){
            info.internalNo = internalNo;
            return this;
        }

        public Builder setForeground(boolean isForeground) {
            info.isForeground = isForeground;
            return this;
        }

        public Builder setMainThreadStack(@NonNull ThreadStackInfo mainThreadStack) {
            // Both stack forms are built from separate `getFrames()` calls on the same
            // ThreadStackInfo.
            info.mainThreadStack = toStackLines(mainThreadStack.getFrames());
            info.formatMainThreadStack = toStackJson(mainThreadStack.getFrames());
            return this;
        }

        public Builder setPid(@NonNull String pid) {
            info.pid = pid;
            return this;
        }

        public Builder setRealVersionCode(String versionCode) {
            // The string is converted to an int with VersionUtil before it is stored.
            info.realVersionCode = VersionUtil.toVersionCode(versionCode);
            return this;
        }

        public Builder setUsageDuration(long usageDuration) {
            info.usageDuration = usageDuration;
            return this;
        }

        public Builder setUserId(@Nullable String userId) {
            info.userId = userId;
            return this;
        }
    }
}
