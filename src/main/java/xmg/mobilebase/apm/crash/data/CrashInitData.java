/*
 * Holds process-wide crash settings loaded from a CrashState and turns recent frame records into
 * text for crash reports. setConfig must run first. It stores the CrashState and seeds per-type
 * limits and times for types 1 to 3, which refreshFromConfig and startRefresh then overwrite from
 * that state. The allow-rule checks parse their JSON text again on each call. The log getters
 * drain the queues kept by CatonPlugin and IdleHandlerHooker into tab-separated lines.
 */
package xmg.mobilebase.apm.crash.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.crash.callback.CrashState;
import app.thread2.TaskExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;

import xmg.mobilebase.apm.caton.CatonPlugin;
import xmg.mobilebase.apm.caton.FrameSpan;
import xmg.mobilebase.apm.caton.IdleHandlerHooker;
import xmg.mobilebase.apm.common.ApmLog;

/**
 * crash的配置
 */
public class CrashInitData {
    private static final String TAG_DATA = "Papm.CrashPlugin.InitData";

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile CrashInitData instance;
    private boolean enabled = true;
    private boolean nativeEnabled = false;
    private boolean dumpEnabled = false;
    private boolean fdEnabled;

    /**
     * JSON text holding an array of arrays of path suffixes, read by isSoMapAllowed.
     */
    private String soMapAllowRules;
    /**
     * JSON text holding an array of substrings; when non-empty it replaces the built-in list in
     * isFdAllowed.
     */
    private String fdAllowList;

    private String sessionId;

    /**
     * These three maps are keyed by crash type 1 to 3, filled by setConfig and refreshFromConfig,
     * and read through getLimit, getLastTime and getCustomData.
     */
    private Map<Integer, Integer> limitsByType = new HashMap<>();
    private Map<Integer, Long> lastTimeByType = new HashMap<>();
    private Map<Integer, Map<String, String>> customDataByType = new HashMap<>();

    private CrashState config;

    private CrashInitData() {
    }

    /**
     * Empties the queue while holding its lock, so each span is reported once and a second call
     * sees only spans added since. Each line is start-end, a tab, the duration in ms, a tab and
     * the name; a span from 10:00:00.000 to 10:00:00.250 named x gives 10:00:00.000-10:00:00.250,
     * tab, 250, tab, x. A negative duration prints a space, and a null queue yields an empty
     * string.
     */
    @Nullable
    private static String formatLogQueue(@Nullable Queue<FrameSpan> queue) {
        if (queue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        synchronized (queue) {
            // Created per call because SimpleDateFormat is not thread-safe; times use the default
            // time zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            while (!queue.isEmpty()) {
                FrameSpan msg = queue.poll();
                long duration = msg.getEndTime() - msg.getStartTime();
                sb.append(format.format(new Date(msg.getStartTime())))
                        .append("-")
                        .append(format.format(new Date(msg.getEndTime())))
                        .append("\t")
                        .append(duration >= 0 ? String.valueOf(duration) : " ")
                        .append("\t")
                        .append(msg.getName())
                        .append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The lock is taken only while the instance is still null, so later calls return without
     * synchronizing.
     */
    public static CrashInitData getInstance() {
        if (instance == null) {
            synchronized (CrashInitData.class) {
                if (instance == null) {
                    instance = new CrashInitData();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * Matches by position: rule entry i must be a suffix of library i, and the library list must
     * be at least as long as the rule. Libraries /a/libx.so and /b/liby.so match rule [libx.so]
     * but not [liby.so]. An empty rule matches any list, while a null rule, which optJSONArray
     * gives for a non-array entry, matches nothing.
     */
    private boolean matchSoRule(@NonNull String[] allSoLib, @Nullable JSONArray allRule) {
        if (allRule == null) {
            return false;
        }
        if (allSoLib.length < allRule.length()) {
            return false;
        }
        for (int i = 0; i < allRule.length(); i++) {
            if (!allSoLib[i].endsWith(allRule.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * setConfig must have run, since refreshFromConfig reads config. The session id is set 5
     * seconds later on the TaskExecutor, so getSessionId returns null until then.
     */
    public void startRefresh() {
        refreshFromConfig();
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sessionId = config.getProcessName();
            }
        }, 5000L);
    }

    @Nullable
    public Map<String, String> getCustomData(int type){
        // Returns a fresh copy that is never null, so callers can add keys without touching the
        // stored map.
        Map<String, String> result = new HashMap<>();
        try {
            Map<String, String> customData = customDataByType.get(type);
            if (customData != null && !customData.isEmpty()) {
                result.putAll(customData);
            }
        } catch (Throwable e) {
            ApmLog.error(TAG_DATA, "CrashPluginInitData customData error.", e);
        }
        return result;
    }

    @Nullable
    public String getIdleHandlerLog(){
        try {
            Queue<FrameSpan> idleQueue = IdleHandlerHooker.getInstance().getRecords();
            return formatLogQueue(idleQueue);
        } catch (Throwable e) {
            ApmLog.error(TAG_DATA, "idleHandlerLog error.", e);
        }
        return "";
    }

    /**
     * 是否能够获取fdlist
     */
    public boolean isFdAllowed(@Nullable String exp) {
        if (TextUtils.isEmpty(exp)) {
            return false;
        }

        try {
            // The two built-in substrings are used only when fdAllowList is empty; a configured
            // list replaces them rather than adding to them. Invalid JSON in fdAllowList throws
            // before the loop, so the result is false.
            JSONArray allowListTmp = new JSONArray();
            allowListTmp.put("file descriptor >= FD_SETSIZE");
            allowListTmp.put("Could not read input channel file descriptors from parcel");

            if (!TextUtils.isEmpty(fdAllowList)) {
                allowListTmp = new JSONArray(fdAllowList);
            }

            // True when any non-empty entry occurs anywhere in the message; a message containing
            // file descriptor >= FD_SETSIZE matches the first built-in entry.
            for (int i = 0; i < allowListTmp.length(); i++) {
                String allowedExp = allowListTmp.optString(i);
                if (TextUtils.isEmpty(allowedExp)) {
                    continue;
                }
                if (exp.contains(allowedExp)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            ApmLog.warn(TAG_DATA, "isAllowGetFdList error.", e);
        }

        return false;
    }

    /**
     * 是否能够获取SoMaps
     */
    public boolean isSoMapAllowed(@NonNull String[] strings) {
        // With no rules configured, no library list is allowed.
        if (TextUtils.isEmpty(soMapAllowRules)) {
            return false;
        }

        try {
            JSONArray allRuleArr = new JSONArray(soMapAllowRules);

            // Returns true as soon as one sub-rule matches; unparsable JSON is logged and gives
            // false.
            for (int i = 0; i < allRuleArr.length(); i++) {
                JSONArray subRule = allRuleArr.optJSONArray(i);
                if (matchSoRule(strings, subRule)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            ApmLog.warn(TAG_DATA, "isAllowGetSoMaps error.", e);
        }

        return false;
    }

    /**
     * Drains CatonPlugin's caton stack queue; any error gives an empty string.
     */
    @Nullable
    public String getMainThreadLog(){
        try {
            Queue<FrameSpan> catonQueue = CatonPlugin.getInstance().getCatonStacks();
            return formatLogQueue(catonQueue);
        } catch (Throwable e) {
            ApmLog.error(TAG_DATA, "mainThreadMsgLog error.", e);
        }
        return "";
    }

    /**
     * Same as getMainThreadLog, but drains the frozen stack queue.
     */
    @Nullable
    public String getMaybeFrozenLog(){
        try {
            Queue<FrameSpan> frozenStacks = CatonPlugin.getInstance().getFrozenStacks();
            return formatLogQueue(frozenStacks);
        } catch (Throwable e) {
            ApmLog.error(TAG_DATA, "maybeFrozenLog error.", e);
        }
        return "";
    }

    /**
     * Same pattern, but drains the delay stack queue.
     */
    @Nullable
    public String getScheduleDelayLog(){
        try {
            Queue<FrameSpan> catonQueue = CatonPlugin.getInstance().getDelayStacks();
            return formatLogQueue(catonQueue);
        } catch (Throwable e) {
            ApmLog.error(TAG_DATA, "scheduleDelayLog error.", e);
        }
        return "";
    }

    /**
     * Seeds types 1 to 3 with a limit of 50 and a last time of 0, so getLimit and getLastTime have
     * values before refreshFromConfig runs.
     */
    public void setConfig(@NonNull CrashState crashState) {
        this.config = crashState;
        for (int i=1; i<4; i++){
            limitsByType.put(i, 50);
            lastTimeByType.put(i, 0L);
        }
    }

    // 根据参数配置依次赋值
    public synchronized void refreshFromConfig() {
        // Overwrites the seeded values for types 1 to 3 with the state's per-type status and
        // timestamp. A null extras map is stored as empty, so getCustomData never meets null.
        for (int i=1; i<4; i++){
            limitsByType.put(i, config.getStatus(i));
            lastTimeByType.put(i, config.getTimestamp(i));

            Map<String, String> tmp = config.getExtras(i);
            if (tmp == null) {
                tmp = new HashMap<>();
            }
            customDataByType.put(i, tmp);
        }

        // Flags and rule text are copied from the CrashState getters exactly as mapped here;
        // changing a mapping changes which setting each check reads.
        enabled = config.isBackground();
        fdEnabled = config.isAlive();
        soMapAllowRules = config.getPackageName();
        fdAllowList = config.getSessionId();
        dumpEnabled = config.isDebug();
        nativeEnabled = config.isReported();
    }

    /**
     * type must be 1, 2 or 3, the only keys ever filled; any other key gives null, and unboxing it
     * throws NullPointerException.
     */
    public int getLimit(int type) {
        return limitsByType.get(type);
    }

    public boolean isFdEnabled() {
        return fdEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNativeEnabled() {
        return nativeEnabled;
    }

    public boolean isDumpEnabled() {
        return dumpEnabled;
    }

    /**
     * Null until the delayed task posted by startRefresh has run.
     */
    @Nullable
    public String getSessionId(){
        return sessionId;
    }

    /**
     * As with getLimit, only types 1 to 3 have entries.
     */
    public long getLastTime(int type) {
        return lastTimeByType.get(type);
    }
}
