/*
 * Holds the fields of one captured exception, from its id, crash type and thread details through
 * app version data, device memory and storage figures, logs, user and device ids and an extra map,
 * which are later turned into crash upload JSON. Almost every member is a plain getter or setter;
 * the exceptions are the two thread lists, which are kept as JSON text and parsed again on each
 * read. @Keep stops code shrinking from removing or renaming the class, and Serializable lets it
 * be written with Java serialization, which the string fields support directly.
 */
package xmg.mobilebase.apm.crash.data;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import xmg.mobilebase.apm.common.ApmLog;

@Keep
public class ExceptionBean implements Serializable {
    /**
     * Used only to tag the parse-error logs of the two thread-list getters.
     */
    private static final String TAG = "Papm.ExceptionBean";

    private String id;
    /**
     * Numeric crash category set by the caller; this class places no limits on its value.
     */
    private int crashType;
    private String exceptionName;
    private String exceptionInfo;
    private String crashStacks;
    private String crashProcessName;
    private String crashThreadName;
    /**
     * Set and read here, but left out of toString.
     */
    private String subType;
    private long crashThreadId;
    private long crashTime;
    private long liveTime; //存活时长
    private String appVersion;
    private String detailVersionCode;
    private String internalNo;
    private String channel;
    private boolean isAppStartByUser;
    private String pageLog;
    private boolean userActionSign;
    private boolean isAppForeground;
    private float availMemory;  //用户剩余可使用内存
    private float totalMemory;  //用户总可使用内存
    private float availableInternalStorageSize; //磁盘可使用空间大小
    /**
     * Backing field for getSdCardFreeSize and setSdCardFreeSize, despite its leading f.
     */
    private float fsdCardFreeSize; //sdcard剩余空间大小
    private String processMemoryInfo; //进程占用内存相关信息
    private String logcat; //日志
    private String deviceId; //设备ID
    private String userId; //用户ID
    /**
     * Process id stored as text rather than as a number.
     */
    private String pid;//进程号
    /**
     * Stays null until setExtraInfo is called with a map, so readers of getExtraInfo must check
     * for null.
     */
    @Nullable
    private Map<String, String> extraInfo;
    /**
     * Holds the JSON array's text, or an empty string when set from null; it is null until the
     * setter runs, which the getter treats the same as empty.
     */
    private String allThreadNameAndPriority;//所有有效线程信息
    /**
     * Same encoding as allThreadNameAndPriority, read back by getThreadBases.
     */
    private String threadBases;//所有有效线程堆栈基础信息

    public String getId() {
        return id;
    }

    public int getCrashType() {
        return crashType;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public String getCrashStacks() {
        return crashStacks;
    }

    public String getCrashProcessName() {
        return crashProcessName;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public long getCrashThreadId() {
        return crashThreadId;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDetailVersionCode() {
        return detailVersionCode;
    }

    public String getInternalNo() {
        return internalNo;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isAppStartByUser() {
        return isAppStartByUser;
    }

    public String getPageLog() {
        return this.pageLog;
    }

    /**
     * The boolean getter for userActionSign uses a get prefix, unlike isAppForeground and
     * isAppStartByUser.
     */
    public boolean getUserActionSign() {
        return this.userActionSign;
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }

    public float getAvailMemory() {
        return availMemory;
    }

    public float getTotalMemory() {
        return totalMemory;
    }

    public float getAvailableInternalStorageSize() {
        return availableInternalStorageSize;
    }

    public float getSdCardFreeSize() {
        return fsdCardFreeSize;
    }

    public String getProcessMemoryInfo() {
        return processMemoryInfo;
    }

    public String getLogcat() {
        return logcat;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPid() {
        return pid;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Returns the stored map itself, so changes the caller makes show up in the bean.
     */
    @Nullable
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public void setCrashStacks(String crashStacks) {
        this.crashStacks = crashStacks;
    }

    public void setCrashProcessName(String crashProcessName) {
        this.crashProcessName = crashProcessName;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public void setCrashThreadId(long crashThreadId) {
        this.crashThreadId = crashThreadId;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDetailVersionCode(String detailVersionCode) {
        this.detailVersionCode = detailVersionCode;
    }

    public void setInternalNo(String internalNo) {
        this.internalNo = internalNo;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppStartByUser(boolean appStartByUser) {
        this.isAppStartByUser = appStartByUser;
    }

    public void setPageLog(String pageLog) {
        this.pageLog = pageLog;
    }

    public void setUserActionSign(boolean userActionSign) {
        this.userActionSign = userActionSign;
    }

    public void setAppForeground(boolean appForeground) {
        this.isAppForeground = appForeground;
    }

    public void setAvailMemory(float availMemory) {
        this.availMemory = availMemory;
    }

    public void setTotalMemory(float totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setAvailableInternalStorageSize(float availableInternalStorageSize) {
        this.availableInternalStorageSize = availableInternalStorageSize;
    }

    public void setSdCardFreeSize(float sdCardFreeSize) {
        this.fsdCardFreeSize = sdCardFreeSize;
    }

    public void setProcessMemoryInfo(String processMemoryInfo) {
        this.processMemoryInfo = processMemoryInfo;
    }

    public void setLogcat(String logcat) {
        this.logcat = logcat;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map are visible through
     * getExtraInfo.
     */
    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Empty or unset text gives a new empty array; text that fails to parse is logged and null is
     * returned, so callers must handle a null result. Each call parses afresh and returns a
     * separate array.
     */
    public JSONArray getAllThreadNameAndPriority() {
        if (TextUtils.isEmpty(allThreadNameAndPriority)) {
            return new JSONArray();
        }
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(allThreadNameAndPriority);
        } catch (JSONException e) {
            ApmLog.error(TAG, "getAllThreadNameAndPriority format error.", e);
        }
        return jsonArray;
    }

    /**
     * Follows the same rules as getAllThreadNameAndPriority: empty text gives an empty array, and
     * unparsable text gives null after logging.
     */
    public JSONArray getThreadBases() {
        if (TextUtils.isEmpty(threadBases)) {
            return new JSONArray();
        }

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(threadBases);
        } catch (JSONException e) {
            ApmLog.error(TAG, "getThreadBases format fail.", e);
        }
        return jsonArray;
    }

    /**
     * Stores only the array's text, so later changes to the passed array do not reach the bean.
     */
    public void setAllThreadNameAndPriority(JSONArray allThreadNameAndPriorityArray) {
        this.allThreadNameAndPriority = allThreadNameAndPriorityArray == null ? "" : allThreadNameAndPriorityArray.toString(); //防止allThreadNameAndPriorityArray为null 而直接调用toString()造成的NPE
    }

    /**
     * Although the parameter is marked NonNull, a null array is stored as an empty string, which
     * getThreadBases turns back into an empty array.
     */
    public void setThreadBases(@NonNull JSONArray jsonArray) {
        this.threadBases = jsonArray == null ? "" : jsonArray.toString();
    }

    /**
     * Lists only id, type, exception, stack, process, thread, timing, version and state fields;
     * subType, channel, memory and storage figures, logs, ids, extras and thread lists are left
     * out, so logging it, as uploadCaughtException does, prints the stack but none of those.
     */
    @Override
    public String toString() {
        return "ExceptionBean{" +
                "id='" + id + '\'' +
                ", crashType=" + crashType +
                ", exceptionName='" + exceptionName + '\'' +
                ", exceptionInfo='" + exceptionInfo + '\'' +
                ", crashStacks='" + crashStacks + '\'' +
                ", crashProcessName='" + crashProcessName + '\'' +
                ", crashThreadName='" + crashThreadName + '\'' +
                ", crashThreadId=" + crashThreadId +
                ", crashTime=" + crashTime +
                ", liveTime=" + liveTime +
                ", appVersion='" + appVersion + '\'' +
                ", detailVersionCode='" + detailVersionCode + '\'' +
                ", internalNo='" + internalNo + '\'' +
                ", isAppStartByUser=" + isAppStartByUser +
                ", userActionSign=" + userActionSign +
                ", isAppForeground=" + isAppForeground +
                '}';
    }
}
