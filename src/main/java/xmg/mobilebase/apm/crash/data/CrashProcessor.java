/*
 * Turns a Java exception or a parsed native tombstone into an ExceptionBean, renders that bean as
 * the upload JSON, saves it under the crash directory, and sends the file path to
 * CrashReportIntentService through an intent. A Java crash runs from onJvmCrash through
 * buildExceptionBean, buildCrashUploadJson, saveCrashInfoToFile, recordLatestCrashInfo and
 * startReportService, and then reaches the registered reporters. A native crash follows the same
 * path from onNativeCrash, with buildNativeExceptionBean reshaping the TombstoneParser map into
 * thread and frame JSON. On a later start, uploadCachedNativeTombstones turns leftover tombstones
 * into saved crash files without reporting them. uploadCachedCrashFiles uploads saved files from
 * the main process under an age, count and rate limit. State shared between calls lives on disk:
 * the saved crash files, the tombstone directory and a rolling history of recent crashes.
 */
package xmg.mobilebase.apm.crash.data;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import anr.AnrFrameBuilder;
import app.crash.callback.CrashReporter;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;
import xmg.mobilebase.putils.JsonUtils;
import app.diagnostics2.MemoryUtil;
import app.diagnostics2.StackUtils;
import apm.info.CommonInfo;
import app.monitor.MonitorCallback;
import app.crash.CrashPlugin;
import app.crash.CrashPluginHelper;
import crash.report.CrashReportFiles;
import crash.report.CrashUploadLimiter;
import crash.report.ForegroundServiceCompat;
import app.safe.SafeIntParser;
import app.safe.SafeLongParser;

import pcrash.TombstoneParser;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.utils.LogUtil;
import xmg.mobilebase.apm.common.protocol.AndroidJavaCrashInfo;
import xmg.mobilebase.apm.common.protocol.AppBase;
import xmg.mobilebase.apm.common.protocol.CrashInfoBase;
import xmg.mobilebase.apm.common.protocol.CrashThreadInfo;
import xmg.mobilebase.apm.common.protocol.DeviceBase;
import xmg.mobilebase.apm.common.protocol.StackFrame;
import xmg.mobilebase.apm.common.protocol.StackBase;
import xmg.mobilebase.apm.crash.service.CrashReportIntentService;

public class CrashProcessor {
    private static final String TAG = "Papm.Crash.Processor";

    /**
     * Matches a tombstone thread header such as "pid: 123, tid: 456, name: Worker  >>> app <<<".
     * Group 2 is the thread id ("456") and group 3 is the thread name ("Worker");
     * parseOtherThreads reads only those two groups.
     */
    private static Pattern threadHeaderPattern = Pattern.compile("^pid:\\s(.*),\\stid:\\s(.*),\\sname:\\s(.*)\\s+>>>\\s(.*)\\s<<<$");
    /**
     * Matches a native frame such as "#00 pc 0001a2b4  /data/lib/libfoo.so (bar+12)". Group 1 is
     * the hex pc ("0001a2b4") and group 4 is the bare library file name ("libfoo.so"), which both
     * parseNativeFrame and parseSoName use as the lookup key.
     */
    private static Pattern soFramePattern = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+((|.*/)([^/]+\\.so).*)");

    /**
     * Evaluated once at class initialisation, so a later change to the plugin's tombstone
     * directory is not seen here.
     */
    private static String tombstoneDir = CrashPlugin.getTombstoneDir();

    /**
     * Plain string concatenation with no separator added, so the tombstone directory string must
     * already end with one for this file to sit inside that directory.
     */
    private static final String lastCrashInfoPath = CrashPlugin.getTombstoneDir() + "last_crash_info";

    /**
     * Builds the top-level upload object {type, content} from the appBase, deviceBase and
     * crashInfoBase blocks, the thread frames and the thread list. It returns null if any JSON
     * step throws, and both crash handlers stop without saving anything in that case.
     */
    @Nullable
    public static JSONObject buildCrashUploadJson(@NonNull String crash_type, @NonNull ExceptionBean crashInfo) {
        boolean isNative = false;
        // Only "native" and "ano_thread" count as native; every other type, including "java_oom",
        // is labelled JAVA_CRASH and sets the native flag to false in crashInfoBase.
        if ("native".equals(crash_type) || "ano_thread".equals(crash_type)) {
            isNative = true;
        }

        Application application = ApmManager.getInstance().getApplication();
        CommonInfo commonInfo = CommonInfo.getInstance();

        JSONObject crashJson = null;

        String cpu_abi = Build.CPU_ABI;
        String os_version = Build.VERSION.RELEASE;
        String processName = crashInfo.getCrashProcessName();

        try {
            // The tenth argument is the negation of isAppStartByUser. Extra info is flattened to a
            // JSON object through mapToJson, so a null map becomes {}.
            JSONObject appBase = AppBase.buildAppBase(application.getPackageName(), "ANDROID",
                    crashInfo.getAppVersion(),
                    crashInfo.getDetailVersionCode(),
                    crashInfo.getChannel(),
                    crashInfo.getInternalNo(),
                    crashInfo.getSubType(),
                    crashInfo.getUserId(),
                    commonInfo.getChannel(),
                    !crashInfo.isAppStartByUser(),
                    crashInfo.getUserActionSign(),
                    mapToJson(crashInfo.getExtraInfo())
            );

            JSONObject deviceBase = DeviceBase.buildDeviceBase(
                    commonInfo.getDeviceId(),
                    commonInfo.getAndroidId(),

                    commonInfo.getDeviceBrand(),
                    DeviceInfoUtil.getModel(),
                    Build.DISPLAY,
                    cpu_abi,
                    os_version,

                    commonInfo.hasCpuInfo(),

                    commonInfo.getCountry(),
                    crashInfo.getSdCardFreeSize()
            );

            // Both times are sent in whole seconds. For example, a crash time of 1,700,000,123,456
            // ms becomes 1,700,000,123. The thread key is the process name and thread name joined
            // by "###", and live time is passed as its decimal string.
            JSONObject crashInfoBase = CrashInfoBase.buildCrashInfoBase(
                    processName,
                    crashInfo.getCrashTime() / 1000L,
                    CrashPlugin.getCurrentTimeMillis() / 1000L,
                    crashInfo.getAvailMemory(),
                    crashInfo.getTotalMemory(),
                    crashInfo.getAvailableInternalStorageSize(),
                    crashInfo.isAppForeground(),
                    crashInfo.getLogcat(),
                    crashInfo.getLiveTime() + "",
                    (processName + "###" + crashInfo.getCrashThreadName()),
                    crashInfo.getProcessMemoryInfo(),
                    crash_type,
                    crashInfo.getExceptionName(),
                    isNative,
                    crashInfo.getExceptionInfo(),
                    "xmg.mobilebase",
                    Build.MANUFACTURER,
                    crashInfo.getPageLog(),
                    "",
                    ""
            );

            JSONArray androidThreadNamePriorities = crashInfo.getAllThreadNameAndPriority();
            JSONArray threadBases = crashInfo.getThreadBases();
            // The bean id becomes the crash id of the content object, which ties the uploaded
            // record to the id already stored in the crash history.
            JSONObject crashContent = AndroidJavaCrashInfo.buildAndroidJavaCrashInfo(crashInfo.getId(), appBase, deviceBase, crashInfoBase, threadBases, androidThreadNamePriorities);
            crashJson = new JSONObject();
            crashJson.put("type", isNative ? "NATIVE_CRASH" : "JAVA_CRASH");
            crashJson.put("content", crashContent);
        } catch (JSONException e) {
            ApmLog.error(TAG, "buildCrashInfo2Upload fail.", e);
        }
        return crashJson;
    }

    /**
     * Wraps a plain multi-line stack in a one-thread array for Java crashes. Each line becomes one
     * frame, numbered from 0, with an empty second field. The thread is flagged true in the same
     * slot where buildNativeThreadBases passes isCrash.
     */
    public static JSONArray buildThreadBases(String stackString, long threadId, String thredName) {
        final JSONArray threadBases = new JSONArray();
        final JSONArray stackBases = new JSONArray();

        int frameNo = 0;
        // No filtering happens here, so an empty segment still becomes a frame. buildExceptionBean
        // skips blank lines before the text reaches this method.
        final String[] lines = stackString.split("\n");
        for (String t_frame_stack : lines) {
            final JSONObject stackBase = StackBase.buildStackBase(t_frame_stack, "", frameNo++);
            stackBases.put(stackBase);
        }

        final JSONObject threadBase = CrashThreadInfo.build(threadId, stackBases.length(), thredName, true, stackBases);
        try {
            // The array is new and empty, so index 0 simply makes this thread the first and only
            // entry.
            threadBases.put(0, threadBase);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return threadBases;
    }

    /**
     * Captures everything needed to describe a Java crash at the moment it happens: the printed
     * stack text, the root cause, the thread, app and version identity, and the device
     * measurements the caller passes in. The bean's thread frames are derived from the same
     * cleaned stack text that is stored as crashStacks.
     */
    public static ExceptionBean buildExceptionBean(Throwable throwable, Thread thread,
                                                   String internalNo,
                                                   boolean isAppForeground,
                                                   float availMemory,
                                                   float totalMemory,
                                                   float availableInternalStorageSize,
                                                   float sdCardFreeSize,
                                                   Map<String, String> extraInfo,
                                                   String logcat,
                                                   String memoryStr,
                                                   JSONArray thread_names_info) {
        ExceptionBean exceptionBean = new ExceptionBean();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baos);
        // printStackTrace writes the whole chain, including "Caused by" and suppressed sections,
        // so the stored stack covers nested causes and not only the top frame list.
        throwable.printStackTrace(printStream);
        String throwableStackTrace = baos.toString();
        // If nothing is printed, the caller still gets an empty bean with no id or stack rather
        // than null.
        if (TextUtils.isEmpty(throwableStackTrace)) {
            ApmLog.info(TAG, "buildDetailExceptionBean throwableStackTrace is empty.");
            return exceptionBean;
        }
        StringBuilder stackBuilder = new StringBuilder();
        String[] stackTraceElements = throwableStackTrace.split("\n");
        if (stackTraceElements == null) {
            ApmLog.info(TAG, "buildDetailExceptionBean stackTraceElements is null.");
            return exceptionBean;
        }
        List<String> stackTraceElementList = new ArrayList<>(Arrays.asList(stackTraceElements));
        // Recursion trimming runs only past 500 lines. A deep StackOverflowError trace shrinks
        // first, and only then is the hard cap below applied.
        if (stackTraceElementList.size() > 500) {
            stackTraceElementList = StackUtils.removeRecursion(stackTraceElementList);
        }
        // Keeps the first 500 lines, which hold the exception header and the innermost frames. The
        // tail of a long trace, including later "Caused by" sections, is dropped.
        if (stackTraceElementList.size() > 500) {
            stackTraceElementList = stackTraceElementList.subList(0, 500);
        }
        int size = stackTraceElementList.size();
        // Blank lines are skipped and a leading "at " is removed, so "\tat a.B.c(B.java:10)" is
        // stored as "a.B.c(B.java:10)". The newline test uses the list index, so a skipped last
        // line can leave a trailing newline.
        for (int i = 0; i < size; i++) {
            String stackTrace = stackTraceElementList.get(i).trim();
            if (TextUtils.isEmpty(stackTrace)) {
                continue;
            }
            String trimValue = stackTrace.trim();
            if (trimValue.startsWith("at ")) {
                trimValue = trimValue.substring(3);
            }
            stackBuilder.append(trimValue);
            if (i != size - 1) {
                stackBuilder.append("\n");
            }
        }
        // Walks getCause to the innermost throwable. Its class and message become the exception
        // name and info, so a wrapped IOException is reported as IOException rather than as its
        // RuntimeException wrapper.
        Throwable cause = throwable;
        while (true) {
            if (cause.getCause() == null) {
                break;
            }
            cause = cause.getCause();
        }

        String throwableStack = (stackBuilder.toString());
        String threadName = (thread.getName());
        long threadId = thread.getId();

        CommonInfo commonInfo = CommonInfo.getInstance();
        // A random UUID with dashes removed gives a 32-character hex id.
        String crashTraceID = UUID.randomUUID().toString().replace("-", "");

        exceptionBean.setId(crashTraceID);
        // Type 1 marks a Java crash, and startReportService tests this value.
        // buildNativeExceptionBean uses 0.
        exceptionBean.setCrashType(1);
        exceptionBean.setExceptionName(cause.getClass().getName());
        exceptionBean.setExceptionInfo(cause.getMessage());
        exceptionBean.setCrashStacks(throwableStack);

        exceptionBean.setCrashProcessName(ApmManager.getInstance().getProcessName());
        exceptionBean.setCrashThreadName(threadName);
        exceptionBean.setCrashThreadId(threadId);
        // Crash time is wall-clock milliseconds, while buildCrashUploadJson divides it to seconds.
        exceptionBean.setCrashTime(System.currentTimeMillis());
        exceptionBean.setLiveTime(ApmManager.getInstance().getElapsedSeconds());
        exceptionBean.setAppStartByUser(ApmManager.getInstance().isForeground());
        exceptionBean.setUserActionSign(ApmManager.getInstance().isForeground());

        exceptionBean.setAppVersion(commonInfo.getAppVersion());
        exceptionBean.setDetailVersionCode(commonInfo.getAppId());
        exceptionBean.setInternalNo(internalNo);

        exceptionBean.setAppForeground(isAppForeground);
        exceptionBean.setAvailMemory(availMemory);
        exceptionBean.setTotalMemory(totalMemory);
        exceptionBean.setAvailableInternalStorageSize(availableInternalStorageSize);
        exceptionBean.setSdCardFreeSize(sdCardFreeSize);

        exceptionBean.setExtraInfo(extraInfo);
        exceptionBean.setLogcat(logcat);
        exceptionBean.setProcessMemoryInfo(memoryStr);
        exceptionBean.setPageLog(commonInfo.getSessionId());
        exceptionBean.setAllThreadNameAndPriority(thread_names_info);
        exceptionBean.setChannel(commonInfo.getAppStore());
        exceptionBean.setSubType(commonInfo.getProcessName());
        exceptionBean.setUserId(commonInfo.getUserId());
        exceptionBean.setDeviceId(commonInfo.getDeviceId());
        // The pid is that of the process running this code, which for a Java crash is the crashing
        // process.
        exceptionBean.setPid(String.valueOf(android.os.Process.myPid()));

        // Thread frames are built from the already cleaned and capped stack, so they match
        // crashStacks line for line.
        JSONArray threadBases = buildThreadBases(throwableStack, threadId, threadName);
        exceptionBean.setThreadBases(threadBases);

        return exceptionBean;
    }

    /**
     * Converts one tombstone line into a frame object and returns null for an empty line, so
     * callers can skip it without using up a frame number. When the line matches soFramePattern,
     * the frame also gets its pc as a number and the library's UUID from soUuidMap; otherwise only
     * the raw text and index are kept.
     */
    private static JSONObject parseNativeFrame(String defaultFrame, int idx, Map<String, String> soUuidMap) {
        if (TextUtils.isEmpty(defaultFrame)) {
            return null;
        }

        Matcher m = soFramePattern.matcher(defaultFrame);
        boolean matched = m.find();
        StackFrame stackFrame = new StackFrame();
        stackFrame.frameIndex = idx;
        stackFrame.frame = defaultFrame;
        if (matched) {
            try {
                // The pc is hex, so "0001a2b4" is read as 107,188. Any parse failure is swallowed,
                // leaving the frame with its text only.
                stackFrame.address = SafeLongParser.parseLongRadix(m.group(1), 16);
                // The lookup key is the library file name from group 4; a library missing from the
                // map gets an empty UUID rather than null.
                String soUuid = soUuidMap.get(m.group(4));
                stackFrame.soUuid = (soUuid == null ? "" : soUuid);
            } catch (Throwable ignored) {
            }
        }
        return AnrFrameBuilder.build(stackFrame);
    }

    /**
     * Appends one thread to thread_bases and returns that same array. The thread's native frames
     * come first, then a marker line, then any Java frames. frameNo counts the frames actually
     * emitted, so it is also the frame count stored on the thread.
     */
    public static JSONArray buildNativeThreadBases(String threadStack, String threadId, String stackInfo,
                                                   String javaInfo, JSONArray thread_bases, boolean isCrash,
                                                   Map<String, String> soUuidMap) {
        int frameNo = 0;
        final JSONArray stackBases = new JSONArray();

        // An empty native stack still yields one frame with placeholder text, so the thread entry
        // never has zero native frames.
        stackInfo = TextUtils.isEmpty(stackInfo) ? "Empty Stack" : stackInfo;
        List<String> nativePCFrameList = new ArrayList<>(Arrays.asList(stackInfo.split("\n")));
        List<String> javaFrameList;
        if (TextUtils.isEmpty(javaInfo)) {
            javaFrameList = new ArrayList<>(0);
        } else {
            javaFrameList = new ArrayList<>(Arrays.asList(javaInfo.split("\n")));
        }
        // Recursion trimming is considered only for the crashing thread and only when native and
        // Java lines together exceed 500. Each list is then trimmed on its own.
        int frameCount = nativePCFrameList.size() + javaFrameList.size();
        if (isCrash && frameCount > 500) {
            nativePCFrameList = StackUtils.removeRecursion(nativePCFrameList);
            javaFrameList = StackUtils.removeRecursion(javaFrameList);
        }

        // Empty native lines return null from parseNativeFrame and are skipped without advancing
        // frameNo, so frame indices stay contiguous.
        for (String c_frame : nativePCFrameList) {
            JSONObject frameJson = parseNativeFrame(c_frame, frameNo, soUuidMap);
            if (frameJson == null) {
                continue;
            }
            frameNo++;
            stackBases.put(frameJson);
        }
        if (!javaFrameList.isEmpty()) {
            // The marker takes its own frame index, so with 12 native frames and 3 Java lines the
            // marker is frame 12, the Java lines are frames 13 to 15, and the stored count is 16.
            final JSONObject javaStackTags = StackBase.buildStackBase("******* Java stack for JNI crash *******", "", frameNo++);
            stackBases.put(javaStackTags);

            for (String t_frame_stack : javaFrameList) {
                if (!TextUtils.isEmpty(t_frame_stack) && t_frame_stack.startsWith("at ")) {
                    t_frame_stack = t_frame_stack.substring(3);
                }
                final JSONObject stackBase = StackBase.buildStackBase(t_frame_stack, "", frameNo++);
                stackBases.put(stackBase);
            }
        }

        // The thread id arrives as text from the tombstone and is parsed with SafeLongParser.
        final JSONObject threadBase = CrashThreadInfo.build(SafeLongParser.parseLong(threadId), frameNo, threadStack, isCrash, stackBases);
        thread_bases.put(threadBase);

        return thread_bases;
    }

    /**
     * Reads a saved crash file as UTF-8 JSON and sets content.crashInfoBase.reportTime to the
     * current time in seconds, so a resend carries the time it was actually sent.
     */
    public static JSONObject loadCrashJsonFile(File crashFile) {
        JSONObject crashJson = null;
        try {
            byte[] crashInfoBytes = FileUtils.readBytes(crashFile);
            if (crashInfoBytes == null) {
                return null;
            }
            String crashInfoJsonStr = new String(crashInfoBytes, Charset.forName("UTF-8"));
            crashJson = new JSONObject(crashInfoJsonStr);
            JSONObject crashInfoContent = crashJson.getJSONObject("content");

            JSONObject crashInfoBase = crashInfoContent.getJSONObject("crashInfoBase");
            crashInfoBase.put("reportTime", CrashPlugin.getCurrentTimeMillis() / 1000L);
            crashInfoContent.put("crashInfoBase", crashInfoBase);
            crashJson.put("content", crashInfoContent);
        } catch (Throwable e) {
            ApmLog.error(TAG, "", e);
        }
        return crashJson;
    }

    /**
     * Uploads saved crash files left from earlier runs, oldest first. Along the way it deletes
     * files that are too old, unreadable or rate-limited, and it stops after a fixed number of
     * uploads in one call. A successful upload deletes its file; a 413 response causes the file to
     * be rewritten in a slimmer form for a later attempt.
     */
    public static void uploadCachedCrashFiles() {
        Application application = ApmManager.getInstance().getApplication();
        // Only the main process runs this, so several processes of the app do not upload and
        // delete the same files at the same time.
        if (!DeviceInfoUtil.isMainProcess(application)) {
            ApmLog.info(TAG, "checkCachedCrashFiles not main process, return.");
            return;
        }

        File crashFileDir = CrashReportFiles.getCrashDir(application);
        // Only regular files with the crash-file suffix are taken, and that suffix contains the
        // dot the name parsing below depends on.
        File[] crashFiles = crashFileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file == null) {
                    return false;
                }
                if (!file.isFile()) {
                    return false;
                }
                String fileName = file.getName();
                if (TextUtils.isEmpty(fileName)) {
                    return false;
                }
                return fileName.endsWith(".temucrash");
            }
        });

        if (crashFiles == null || crashFiles.length == 0) {
            ApmLog.info(TAG, "checkCachedCrashFiles crashFiles is empty, return.");
            return;
        }
        // Orders files by the text between the first "_" and the first ".", for example
        // "1700000000000" in "java_1700000000000" followed by the suffix. The comparison is on
        // strings, so it is chronological only while the timestamps have the same number of
        // digits.
        Arrays.sort(crashFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File nextFile) {

                String preName = file.getName();
                String preCrashTime = preName.substring(preName.indexOf("_") + 1, preName.indexOf("."));
                String nextName = nextFile.getName();
                String nextCrashTime = nextName.substring(nextName.indexOf("_") + 1, nextName.indexOf("."));
                return preCrashTime.compareTo(nextCrashTime);
            }
        });

        int count = 0;
        for (final File crashFile : crashFiles) {
            if (crashFile == null) {
                continue;
            }
            String fileName = crashFile.getName();
            long crashTime = SafeLongParser.parseLong(fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".")));
            // Files more than 14 days old (1,209,600,000 ms) are deleted before the count check,
            // so stale files are cleared even on a call that later hits the upload limit.
            if (CrashPlugin.getCurrentTimeMillis() - crashTime > TimeUnit.DAYS.toMillis(14)) {
                ApmLog.info(TAG, "checkCachedCrashFiles too old file, return. crashTime: " + crashTime + " currentTime: " + CrashPlugin.getCurrentTimeMillis());
                crashFile.delete();
                continue;
            }

            // The check runs before each upload and count rises after each one is issued, so
            // counts 0 to 5 pass and at most six uploads start per call, whether or not they later
            // succeed.
            if (count > 5) {
                ApmLog.info(TAG, "checkCachedCrashFiles upload > 20 one time, return.");
                return;
            }

            final JSONObject crashJson = CrashProcessor.loadCrashJsonFile(crashFile);
            // A file that cannot be read or parsed is deleted, so it is not retried on every
            // start.
            if (crashJson == null) {
                crashFile.delete();
                continue;
            }
            try {
                JSONObject content = crashJson.optJSONObject("content");
                JSONObject appBase = content.optJSONObject("appBase");
                JSONObject otherData = appBase.optJSONObject("otherData");
                String crashStackMd5 = otherData.optString("crashStackMd5");
                // CrashUploadLimiter decides from the crash time and stack MD5 whether this crash
                // may be sent. A refused file is deleted rather than kept for later.
                if (!CrashUploadLimiter.canUploadCrash(1, crashTime, crashStackMd5)) {
                    ApmLog.info(TAG, "checkCachedCrashFiles can not upload frequent, return. crashTime: "
                            + crashTime + " currentTime: " + CrashPlugin.getCurrentTimeMillis());
                    crashFile.delete();
                    continue;
                }

                // The stack MD5 is captured in a final local so the callback can record exactly
                // the hash that was checked.
                final String finalCrashStackMd5 = crashStackMd5;
                ApmLog.info(TAG, "checkCachedCrashFiles upload file: " + crashFile.getName());
                // The callback runs when the upload finishes, after this loop has moved on. The
                // file stays on disk until that callback deletes or rewrites it.
                CrashUploader.upload(crashJson, new MonitorCallback() {
                    @Override
                    public void release() {
                        // On success the file is removed and the upload is recorded with the same
                        // type, time and MD5 that the limiter checked.
                        ApmLog.info(TAG, "upload saved files success: " + crashFile.getName());
                        crashFile.delete();
                        CrashUploadLimiter.recordUpload(1, crashTime, finalCrashStackMd5);
                    }

                    @Override
                    public void report(int code, String info) {
                        ApmLog.info(TAG, "upload saved files failed： " + crashFile.getName());
                        // 413: request entity too large, drop the bulky fields and save again
                        if (code == 413) {
                            try {
                                JSONObject crashInfoContent = crashJson.optJSONObject("content");
                                JSONObject crashInfoBase = crashInfoContent.optJSONObject("crashInfoBase");
                                crashInfoBase.put("logcat", "");
                                crashInfoBase.put("pageLog", "");
                                JSONObject appBase = crashInfoContent.optJSONObject("appBase");
                                JSONObject otherData = appBase.optJSONObject("otherData");
                                if (otherData.has("fdList")) {
                                    otherData.put("fdList", "");
                                }

                                crashFile.delete();
                                // The crash type is inferred from the file name, where a name
                                // starting with "java" means Java and anything else native. Saving
                                // again under the same crash time replaces the deleted file with
                                // the slimmed JSON.
                                String crashType = "java";
                                if (!crashFile.getName().startsWith("java")) {
                                    crashType = "native";
                                }
                                saveCrashInfoToFile(crashJson, crashType, crashTime);
                            } catch (Throwable te) {
                                ApmLog.error(TAG, "HTTP_ENTITY_TOO_LARGE rewrite fail", te);
                            }
                        }
                    }
                });
                count++;
            } catch (Throwable e1) {
                ApmLog.error(TAG, "checkCachedCrashFiles : " + Log.getStackTraceString(e1));
            }
        }
    }

    /**
     * Converts native tombstones left by earlier runs into saved crash JSON files. Each file is
     * passed to onNativeCrash in cache mode, with no reporters and with shouldReport false, so
     * nothing is sent to the report service here and onNativeCrash deletes the tombstone once it
     * is handled.
     */
    public static void uploadCachedNativeTombstones() {
        File[] tombstoneFiles = getCachedNativeTombstoneFiles();
        if (tombstoneFiles == null || tombstoneFiles.length == 0) {
            ApmLog.info(TAG, "checkCachedNativeCrashTombstone tombstone file path list is empty, return.");
            return;
        }

        // File ordering follows the full path, so within one directory the name decides the order.
        Arrays.sort(tombstoneFiles);
        for (File tombstoneFile : tombstoneFiles) {
            try {
                // The crash time is the second "_"-separated token of the name. Unlike the cached
                // crash files, a file exactly 14 days old counts as expired here.
                long crashTime = SafeLongParser.parseLong(tombstoneFile.getName().split("_")[1]);
                if (CrashPlugin.getCurrentTimeMillis() - crashTime >= TimeUnit.DAYS.toMillis(14)) {
                    ApmLog.info(TAG, "checkCachedAnrTombstone too old. delete: " + tombstoneFile.getPath());
                    tombstoneFile.delete();
                    continue;
                }
            } catch (Exception e) {
                // If the name cannot be parsed, the failure is logged and the tombstone is still
                // processed rather than skipped.
                ApmLog.info(TAG, Log.getStackTraceString(e));
            }
            onNativeCrash(tombstoneFile.getPath(), null, null, true, false);
        }
    }

    /**
     * Gives the finished bean to every registered reporter. A null set means nobody registered,
     * and the call does nothing.
     */
    private static void notifyCrashListeners(@NonNull ExceptionBean crashInfo, @Nullable Set<CrashReporter> reporters) {
        if (reporters == null) {
            return;
        }
        // The set is locked while it is copied and iterated, so a reporter added or removed by
        // another thread during notification cannot break the iteration.
        synchronized (reporters) {
            List<CrashReporter> copyReporters = new ArrayList<>(reporters);
            Iterator<CrashReporter> reporterIterator = copyReporters.iterator();
            while (reporterIterator.hasNext()) {
                CrashReporter reporter = reporterIterator.next();
                // Each reporter is wrapped on its own, so a failing reporter is logged and the
                // remaining ones are still called.
                try {
                    reporter.report(crashInfo);
                } catch (Throwable throwable) {
                    ApmLog.warn(TAG, "", throwable);
                }
            }
        }
    }

    /**
     * Splits the tombstone's other-threads section into one thread per block and appends each to
     * thread_bases as a non-crash thread. A block starts at a "pid" header, its frames start at a
     * line beginning "backtrace", and the first blank line after that closes the block.
     */
    private static void parseOtherThreads(String stackInfo, JSONArray thread_bases, Map<String, String> soUuidMap) {
        if (TextUtils.isEmpty(stackInfo)) {
            return;
        }

        String threadName = "";
        String threadId = "";
        StringBuilder s_stack_n = new StringBuilder();
        // The limit of -1 keeps trailing empty strings, so a section ending in a newline still
        // produces the blank line that closes its last thread.
        String[] lines = stackInfo.split("\n", -1);
        boolean isThreadStackStart = false;

        for (String line : lines) {
            // The separator is compared before trimming and is the only thing that clears the
            // buffer, so each block depends on that separator coming before its header.
            if ("--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---".equals(line)) {
                s_stack_n = new StringBuilder(); // clean stack information buffer
            }

            line = line.trim();
            if (line.startsWith("pid")) {
                Matcher pidS = threadHeaderPattern.matcher(line);
                // If a header does not match, the name and id from the previous thread are kept
                // and reused for this block.
                if (pidS.find() && pidS.groupCount() == 4) {
                    threadName = pidS.group(3);
                    threadId = pidS.group(2);
                }
                s_stack_n.append(line).append("\n");
            }

            if (line.startsWith("backtrace")) {
                // The "backtrace" line itself also lands in the buffer, because capture is
                // switched on before the line is tested below.
                isThreadStackStart = true;
            }

            if (isThreadStackStart) {
                if (TextUtils.isEmpty(line)) {
                    isThreadStackStart = false;
                    // The buffer holds the header and "backtrace" lines as well as the frames.
                    // Those lines do not match soFramePattern and so become text-only frames ahead
                    // of the real ones.
                    buildNativeThreadBases(threadName, threadId, s_stack_n.toString(), "", thread_bases, false, soUuidMap);
                } else {
                    s_stack_n.append(line).append("\n");
                }
            }
        }
    }

    /**
     * Lists tombstone files named with the "tombstone" prefix and the ".native.xcrash" suffix. It
     * returns null when the directory is missing or unreadable, and listFiles can also return
     * null, so callers must check for both null and an empty array.
     */
    @Nullable
    public static File[] getCachedNativeTombstoneFiles() {
        File tombstoneDirFile = new File(tombstoneDir);
        if (tombstoneDirFile.exists() && tombstoneDirFile.canRead()) {
            return tombstoneDirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    if (TextUtils.isEmpty(name)) {
                        return false;
                    }
                    return name.startsWith("tombstone") &&
                            name.endsWith(".native.xcrash");
                }
            });
        } else {
            ApmLog.info(TAG, "getCachedNativeCrashTombstonePathList dir not exist or unread, return.");
        }

        return null;
    }

    /**
     * Collects the distinct library file names that appear in the given frames. An exception
     * partway through is logged and the names gathered up to that point are returned.
     */
    @NonNull
    private static Set<String> getCrashSoNames(@NonNull String[] stacks) {
        Set<String> set = new HashSet<>();
        try {
            for (String stack : stacks) {
                final String soName = parseSoName(stack);
                if (!TextUtils.isEmpty(soName)) {
                    set.add(soName);
                }
            }
        } catch (Throwable throwable) {
            ApmLog.warn(TAG, "getCrashSoNameSet error:", throwable);
        }
        return set;
    }

    /**
     * Loads the crash history written by recordLatestCrashInfo. An absent, empty or malformed file
     * gives null, which the caller replaces with a new empty array.
     */
    @Nullable
    private static JSONArray getLastCrashJsonArray() {
        String jsonArrayStr = getLastCrashJsonArrayStr();
        if (TextUtils.isEmpty(jsonArrayStr)) {
            ApmLog.info(TAG, "getLastCrashJsonArray content is empty, return null.");
            return null;
        }

        try {
            return new JSONArray(jsonArrayStr);
        } catch (JSONException e) {
            ApmLog.info(TAG, Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Returns the history file's text, or null when the file is absent, unreadable or empty.
     */
    @Nullable
    private static String getLastCrashJsonArrayStr() {
        File lastCrashInfoFile = new File(lastCrashInfoPath);
        if (lastCrashInfoFile.exists() && lastCrashInfoFile.canRead()) {
            String content = FileUtils.readString(lastCrashInfoFile.getPath());
            if (TextUtils.isEmpty(content)) {
                ApmLog.info(TAG, "getLastCrashJsonArrayStr content is empty, return.");
                return null;
            }

            return content;
        } else {
            ApmLog.info(TAG, "getLastCrashJsonArrayStr file not exist or can not read.");
        }

        return null;
    }

    /**
     * Copies every entry into a new JSON object. A null map gives an empty object, so callers
     * never pass null on to AppBase.
     */
    private static JSONObject mapToJson(@Nullable Map<String, String> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (map == null) {
            return jsonObject;
        }

        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            jsonObject.put(key, map.get(key));
        }

        return jsonObject;
    }

    /**
     * Returns the library file name from group 4 of a matching frame, or null for empty or
     * non-matching text or when matching throws.
     */
    @Nullable
    private static String parseSoName(@Nullable String frameStack) {
        String soName = null;
        if (TextUtils.isEmpty(frameStack)) {
            return soName;
        }
        try {
            Matcher matcher = soFramePattern.matcher(frameStack);
            boolean matched = matcher.find();
            if (matched) {
                soName = matcher.group(4);
                ApmLog.debug(TAG, "getSoName: " + soName);
            }
        } catch (Throwable throwable) {
            ApmLog.warn(TAG, "getSoName error", throwable);
        }
        return soName;
    }

    /**
     * Handles an uncaught Java exception. It gathers custom, page and plugin data, builds the bean
     * and upload JSON, saves the JSON, appends the crash to the history, starts the report service
     * and finally notifies the reporters. Saving comes before the service start so that the
     * service receives a path to an existing file.
     */
    public static void onJvmCrash(Thread thread, Throwable throwable, Set<CrashReporter> reporterSet, boolean isOOM) {
        CommonInfo commonInfo = CommonInfo.getInstance();
        CrashInitData crashInitData = CrashInitData.getInstance();
        Map<String, String> extendData = new HashMap<>();
        Map<String, String> temp = commonInfo.getCustomData();
        Map<String, String> pageInfo = commonInfo.getPageInfo();

        // Page info, then the plugin's type-1 custom data, are merged into the common custom map.
        // On a repeated key the later source wins.
        if (pageInfo != null && !pageInfo.isEmpty()) {
            temp.putAll(pageInfo);
        }

        Map<String, String> customInfo = crashInitData.getCustomData(1);
        if (customInfo != null && !customInfo.isEmpty()) {
            temp.putAll(customInfo);
        }

        boolean isAppForeground = false;
        if (temp != null && !temp.isEmpty()) {
            extendData.putAll(temp);
            // Foreground state is read from the merged data, where only the exact string "1"
            // counts as foreground.
            isAppForeground = "1".equals(temp.get("foreground"));
        }
        Application application = ApmManager.getInstance().getApplication();
        // Device measurements and the last 200 lines of the main log are taken now, while the
        // crashing process is still alive.
        final ExceptionBean crashInfo = buildExceptionBean(throwable, thread,
                commonInfo.getInternalNo(),
                isAppForeground,
                DeviceInfoUtil.getAvailMemory(application),
                DeviceInfoUtil.getTotalMemory(application),
                DeviceInfoUtil.getAvailInternalStorage(),
                DeviceInfoUtil.getSdCardFreeSize(),
                extendData,
                LogUtil.getLogOrEmpty("main", 200, '\n'),
                MemoryUtil.buildMemoryReport(application),
                DeviceInfoUtil.getAllThreadNameAndPriority());

        // The file-descriptor list is added only when enabled and when the exception message
        // passes isFdAllowed. Like the MD5 and business data below, it goes into extendData, the
        // map already passed to the bean as its extra info, and buildCrashUploadJson reads that
        // extra info next.
        if (crashInitData.isFdEnabled() && crashInitData.isFdAllowed(crashInfo.getExceptionInfo())) {
            extendData.put("fdList", DeviceInfoUtil.getFdList());
        }

        // The MD5 of the cleaned stack is stored as crashStackMd5, which uploadCachedCrashFiles
        // later reads from otherData for rate limiting.
        final String crashStackMd5 = DeviceInfoUtil.md5Of(crashInfo.getCrashStacks());
        if (!TextUtils.isEmpty(crashStackMd5)) {
            extendData.put("crashStackMd5", crashStackMd5);
        }

        Map<String, String> businessCrashInfo = CrashPlugin.getInstance().getBusinessCrashInfo();
        if (!businessCrashInfo.isEmpty()) {
            extendData.putAll(businessCrashInfo);
        }

        ApmLog.info(TAG, "onJvmCrashHappened: " + crashInfo);
        // An OOM is labelled "java_oom" in the JSON but saved under the "java" file type, so both
        // kinds share file naming and the type inferred on a 413 rewrite.
        JSONObject javaCrash = CrashProcessor.buildCrashUploadJson(isOOM ? "java_oom" : "java", crashInfo);
        if (javaCrash == null) {
            ApmLog.info(TAG, "onJvmCrashHappened javaCrash is null, return.");
            return;
        }

        String crashFilePath = CrashProcessor.saveCrashInfoToFile(javaCrash, "java", crashInfo.getCrashTime());
        recordLatestCrashInfo(crashInfo, false);
        ApmLog.info(TAG, "onJvmCrashHappened saveCrashInfo2File: " + crashFilePath);
        startReportService(crashInfo, javaCrash, crashFilePath, "java");
        notifyCrashListeners(crashInfo, reporterSet);
    }

    /**
     * Handles a native crash given either a tombstone path or the raw log text. It builds the bean
     * and JSON, saves it, records the history and then deletes the source tombstone. shouldReport
     * controls whether the report service starts, and isCache marks a leftover tombstone, which
     * never notifies reporters.
     */
    public static void onNativeCrash(@Nullable String filePath, @Nullable String logInfo, @Nullable Set<CrashReporter> reporterSet,
                                     boolean isCache, boolean shouldReport) {
        ApmLog.info(TAG, "onNativeCrashHappened logPath is: " + filePath + " isCache: " + isCache);

        // With neither a path nor text there is nothing to parse, and no file is touched.
        if (TextUtils.isEmpty(filePath) && TextUtils.isEmpty(logInfo)) {
            return;
        }

        File temp = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        Map<String, String> map = null;
        try {
            // Any parser failure is swallowed and falls through to the empty-map branch below,
            // which deletes the tombstone.
            map = TombstoneParser.parse(filePath, logInfo);
        } catch (Throwable ignore) {
        }

        if (map == null || map.isEmpty()) {
            ApmLog.info(TAG, "onNativeCrashHappened map is null, return.");
            if (temp != null) {
                temp.delete();
            }
            return;
        }

        // A tombstone without a backtrace is deleted rather than kept, since no frames could be
        // built from it.
        if (TextUtils.isEmpty(map.get("backtrace"))) {
            ApmLog.info(TAG, "onNativeCrashHappened backTrace is null, return.");
            if (temp != null) {
                temp.delete();
            }
            return;
        }

        ExceptionBean crashInfo = buildNativeExceptionBean(map, isCache);

        ApmLog.info(TAG, "onNativeCrashHappened: " + crashInfo);

        long crashTime = crashInfo.getCrashTime();
        JSONObject nativeCrash = CrashProcessor.buildCrashUploadJson("native", crashInfo);
        if (nativeCrash == null) {
            ApmLog.info(TAG, "onNativeCrashHappened nativeCrash is null, return.");
            if (temp != null) {
                temp.delete();
            }
            return;
        }

        // The same crash time taken from the tombstone names the saved file, so a cached tombstone
        // keeps its original time in the file name.
        String crashFilePath = CrashProcessor.saveCrashInfoToFile(nativeCrash, "native", crashTime);
        ApmLog.info(TAG, "onNativeCrashHappened saveCrashInfo2File: " + crashFilePath);
        recordLatestCrashInfo(crashInfo, isCache);
        // The tombstone is deleted only after the JSON file is written, so a failure before this
        // point leaves the tombstone in place.
        if (temp != null) {
            temp.delete();
        }

        if (shouldReport) {
            startReportService(crashInfo, nativeCrash, crashFilePath, "native");
        }

        // Reporters are not called for cached tombstones, since they describe a crash from an
        // earlier run.
        if (!isCache) {
            notifyCrashListeners(crashInfo, reporterSet);
        }
    }

    /**
     * Turns the TombstoneParser map into an ExceptionBean. For a live crash it also adds current
     * device state, the file-descriptor list and library maps; for a cached tombstone it uses
     * recorded values and common data, with the device measurements set to 0. Keys read here
     * include backtrace, tname, tid, signal, code, pname, the Java stack, logcat, the crash and
     * start times, build id and several JSON-encoded blocks.
     */
    private static ExceptionBean buildNativeExceptionBean(Map<String, String> map, boolean isCache) {
        String backtraceString = map.get("backtrace");
        String threadName = map.get("tname");
        String threadId = map.get("tid");
        String crashSignal = map.get("signal");
        String crashSignalCode = map.get("code");
        String crashProcessName = map.get("pname");
        String javaStracktrace = map.get("java stacktrace");
        String logcat = map.get("logcat");

        String crashTime = map.get("Crash time");
        String startTime = map.get("Start time");
        String pid = map.get("pid");
        String liveTimeStr = map.get("liveTime");
        if (liveTimeStr == null) {
            liveTimeStr = "";
        } else {
            liveTimeStr = liveTimeStr.trim();
        }

        String tombstoneBuildId = map.get("build id");

        CommonInfo commonInfo = CommonInfo.getInstance();

        // An unparsable or missing crash time falls back to the current time, so the bean always
        // has a positive time.
        long crashTimeMillis = DeviceInfoUtil.parseTimeMillis(crashTime);
        if (crashTimeMillis <= 0) {
            crashTimeMillis = CrashPlugin.getCurrentTimeMillis();
        }

        // Live time is in milliseconds. The explicit "liveTime" value wins; otherwise it is crash
        // time minus start time, for example 1,090,500 − 1,000,000 = 90,500 ms, stored later as 90
        // seconds. A missing start time counts as now, which can give a negative value.
        long liveTimeMillis = 0;
        if (!TextUtils.isEmpty(liveTimeStr)) {
            liveTimeMillis = SafeLongParser.parseLong(liveTimeStr);
        } else {
            long startTimeMillis = DeviceInfoUtil.parseTimeMillis(startTime);
            if (startTimeMillis <= 0) {
                startTimeMillis = CrashPlugin.getCurrentTimeMillis();
            }
            liveTimeMillis = crashTimeMillis - startTimeMillis;
        }
        Map<String, String> extraDataMap = new HashMap<>();
        // Both blocks are JSON text in the tombstone. If they are present, extraData goes in first
        // and businessData is applied over it.
        Map<String, String> extraData = JsonUtils.fromJson(map.get("extraData"),
                Map.class);
        Map<String, String> businessForbidData = JsonUtils.fromJson(map.get("businessData"),
                Map.class);

        CrashInitData crashInitData = CrashInitData.getInstance();

        if (extraData != null) {
            extraDataMap.putAll(extraData);
        }
        if (businessForbidData != null) {
            extraDataMap.putAll(businessForbidData);
        }
        // A cached crash gets the current common data. A live crash instead gets "soMaps" for the
        // libraries in its backtrace, when isSoMapAllowed accepts those frames.
        if (isCache) {
            Map<String, String> commonData = commonInfo.getCommonData();
            if (commonData != null && !commonData.isEmpty()) {
                extraDataMap.putAll(commonData);
            }
        } else {
            String[] nativeCrashFrames = backtraceString.split("\n");
            boolean needCollectSoMap = crashInitData.isSoMapAllowed(nativeCrashFrames);
            if (nativeCrashFrames != null && needCollectSoMap) {
                final String soMapString = DeviceInfoUtil.toSoMapString(getCrashSoNames(nativeCrashFrames));
                extraDataMap.put("soMaps", soMapString);
            }
        }
        // A missing build id is stored as the literal string "null", so the key is always present.
        extraDataMap.put("buildId", TextUtils.isEmpty(tombstoneBuildId) ? "null" : tombstoneBuildId);

        Map<String, String> basicData = JsonUtils.fromJson(map.get("basicData"),
                Map.class);
        if (basicData == null) {
            basicData = new HashMap<>();
        }

        // "App version" must be present, or trim throws. The three-part form "6.1.0#42#61000"
        // gives app version 6.1.0, internal number 42 and detail version code 61000. Any other
        // form takes these from basicData and falls back to the current app's values.
        String version = map.get("App version").trim();
        String[] versions = version.split("#");
        String oldAppVersion = versions[0];
        String oldDetailVersionCode;
        String oldInternalNo;

        // version = appVersion # internalNo # detailVersionCode
        if (versions.length == 3) {
            oldInternalNo = versions[1];
            oldDetailVersionCode = versions[2];
        } else {
            oldDetailVersionCode = basicData.get("detailVersionCode");
            oldInternalNo = basicData.get("internalNo");
            if (TextUtils.isEmpty(oldDetailVersionCode)) {
                oldDetailVersionCode = commonInfo.getAppId();
            }
            if (TextUtils.isEmpty(oldInternalNo)) {
                oldInternalNo = commonInfo.getInternalNo();
            }
            // An app version of "unknown" is treated like an empty one. In the three-part branch
            // the first part is used as it stands.
            if (TextUtils.isEmpty(oldAppVersion) || "unknown".equals(oldAppVersion)) {
                oldAppVersion = commonInfo.getAppVersion();
            }
        }

        // A recorded uid wins, trimmed. Only when it is empty is the current user id used.
        String uid = basicData.get("uid");
        if (TextUtils.isEmpty(uid)) {
            uid = commonInfo.getUserId();
        } else {
            uid = uid.trim();
        }

        // 最近几次页面信息
        String lastPageUrlWithParams = basicData.get("pageLog");
        if (TextUtils.isEmpty(lastPageUrlWithParams)) {
            lastPageUrlWithParams = "";
        } else {
            lastPageUrlWithParams = lastPageUrlWithParams.trim();
        }

        // A page log longer than 204,800 characters is dropped completely rather than cut short.
        if (lastPageUrlWithParams != null && lastPageUrlWithParams.length() > 204800) {
            lastPageUrlWithParams = "";
        }

        // The flag is stored as text, "true" or "false", in the extra data.
        extraDataMap.put("isCache", String.valueOf(isCache));

        String abort_message = map.get("Abort message");
        if (TextUtils.isEmpty(abort_message)) {
            abort_message = "";
        }

        // The file-descriptor list is taken only for a live crash, when enabled and when either
        // the abort message is allowed or the backtrace contains the FD_SET check symbol.
        if (!isCache && crashInitData.isFdEnabled()
                && (crashInitData.isFdAllowed(abort_message) || containsFdSetCheck(backtraceString))) {
            extraDataMap.put("fdList", DeviceInfoUtil.getFdList());
        }

        // The Java stack, if any, is appended after the marker line to form crashStacks, while the
        // thread frames are built separately below.
        String stacks = backtraceString;
        if (!TextUtils.isEmpty(javaStracktrace)) {
            stacks += "******* Java stack for JNI crash *******\n";
            stacks += javaStracktrace;
        }

        String otherThreads = map.get("other threads");

        String currentDetailVersionCode = commonInfo.getAppId();
        String currentInternalNo = commonInfo.getInternalNo();

        ApmLog.info(TAG, "buildNativeCrash currentInternalNo: " + currentInternalNo + " oldInternalNo: " + oldInternalNo);
        Map<String, String> soUuidMap = new HashMap<>();
        // The helper's current library UUID map is used for a live crash, or for a cached crash
        // whose internal number matches this build. Otherwise the map starts empty, and either way
        // the UUIDs parsed from the tombstone's build id are merged over it.
        if (!isCache || oldInternalNo.equals(currentInternalNo)) {
            soUuidMap = CrashPluginHelper.getSoUuidMap();
        }
        soUuidMap.putAll(CrashPluginHelper.parseBuildId(tombstoneBuildId));

        ApmLog.info(TAG, "buildNativeCrash currentDetailVersionCode: " + currentDetailVersionCode + " oldDetailVersionCode: " + oldDetailVersionCode);
        // For a live crash the current detail version code always replaces the recorded one;
        // cached crashes keep what the tombstone recorded.
        if (!isCache) {
            if (!oldDetailVersionCode.equals(currentDetailVersionCode)) {
                oldDetailVersionCode = currentDetailVersionCode;
            }
        }

        final JSONArray thread_bases = new JSONArray();
        String newThreadName = threadName;
        // The crashing thread is appended first, so it is element 0 of thread_bases; other threads
        // follow in tombstone order.
        buildNativeThreadBases(newThreadName, threadId, backtraceString, javaStracktrace, thread_bases, true, soUuidMap);
        parseOtherThreads(otherThreads, thread_bases, soUuidMap);

        String faultAddr = map.get("fault addr");
        // Missing parts become empty, for example "signal 11 , code 1, fault addr 0x0"; this
        // string is used as the exception name.
        String crashSignalInfo = String.format("signal %s , code %s, fault addr %s",
                crashSignal == null ? "" : crashSignal,
                crashSignalCode == null ? "" : crashSignalCode,
                faultAddr == null ? "" : faultAddr);

        String realMemoryStr = basicData.get("memoryInfo");
        if (TextUtils.isEmpty(realMemoryStr)) {
            realMemoryStr = "";
        }
        // 格式为：Registers:\n registers数据
        String realJavaStacktrace = "Registers:\n" + map.get("registers");
        // The registers and the process memory text are joined into one field, which ends up as
        // processMemoryInfo.
        realJavaStacktrace += "Process Memory:\n" + realMemoryStr + "\n";

        String foregroundStr = basicData.get("foreground");
        if (!TextUtils.isEmpty(foregroundStr)) {
            foregroundStr = foregroundStr.trim();
        } else {
            foregroundStr = "";
        }

        // As in onJvmCrash, only "1" means foreground, though here it is matched without regard to
        // case.
        boolean isAppForeground = "1".equalsIgnoreCase(foregroundStr) ? true : false;

        String allThreadNameAndPriority = map.get("allThreadNameAndPriority");
        JSONArray jsonArray = null;
        try {
            // Invalid JSON leaves the array null after logging; an empty value yields an empty
            // array.
            jsonArray = TextUtils.isEmpty(allThreadNameAndPriority) ? new JSONArray() : new JSONArray(allThreadNameAndPriority);
        } catch (JSONException e) {
            ApmLog.error(TAG, "parseTombstone2ExceptionBean fail.", e);
        }

        Application application = ApmManager.getInstance().getApplication();

        // An absent thread id becomes 0.
        int crashTheadId = TextUtils.isEmpty(threadId) ? 0 : SafeIntParser.parseInt(threadId);

        // Device measurements are zero for cached tombstones, because current device state does
        // not describe a crash from an earlier run.
        long availMemory = isCache ? 0L : DeviceInfoUtil.getAvailMemory(application);
        long totalMemory = isCache ? 0L : DeviceInfoUtil.getTotalMemory(application);
        long availableInternalStorageSize = isCache ? 0L : DeviceInfoUtil.getAvailInternalStorage();
        long sdCardFreeSize = isCache ? 0L : DeviceInfoUtil.getSdCardFreeSize();

        String crashTraceUuid = UUID.randomUUID().toString().replace("-", "");

        final ExceptionBean exceptionBean = new ExceptionBean();
        exceptionBean.setId(crashTraceUuid);
        // Type 0 marks a native crash, so the DeadSystemException check in startReportService
        // never applies to it.
        exceptionBean.setCrashType(0);
        exceptionBean.setExceptionName(crashSignalInfo);
        exceptionBean.setExceptionInfo(abort_message);
        exceptionBean.setCrashStacks(stacks);

        exceptionBean.setCrashProcessName(crashProcessName);
        exceptionBean.setCrashThreadName(newThreadName);
        exceptionBean.setCrashThreadId(crashTheadId);
        exceptionBean.setCrashTime(crashTimeMillis);
        exceptionBean.setLiveTime(liveTimeMillis / 1000);
        exceptionBean.setAppStartByUser(ApmManager.getInstance().isForeground());
        exceptionBean.setChannel(commonInfo.getAppStore());
        exceptionBean.setSubType(commonInfo.getProcessName());
        exceptionBean.setUserId(uid);
        exceptionBean.setDeviceId(commonInfo.getDeviceId());

        exceptionBean.setAppVersion(oldAppVersion);
        exceptionBean.setDetailVersionCode(oldDetailVersionCode);
        exceptionBean.setInternalNo(oldInternalNo);

        exceptionBean.setAppForeground(isAppForeground);
        exceptionBean.setAvailMemory(availMemory);
        exceptionBean.setTotalMemory(totalMemory);
        exceptionBean.setAvailableInternalStorageSize(availableInternalStorageSize);
        exceptionBean.setSdCardFreeSize(sdCardFreeSize);

        exceptionBean.setExtraInfo(extraData);
        exceptionBean.setLogcat(logcat);
        exceptionBean.setProcessMemoryInfo(realJavaStacktrace);
        exceptionBean.setPageLog(lastPageUrlWithParams);
        exceptionBean.setAllThreadNameAndPriority(jsonArray);

        exceptionBean.setThreadBases(thread_bases);
        // This second call leaves extraDataMap, the merged map, as the bean's extra info.
        exceptionBean.setExtraInfo(extraDataMap);
        exceptionBean.setPid(pid);

        return exceptionBean;
    }

    /**
     * Appends the crash to the on-disk history of the most recent crashes, keeping at most ten
     * entries. It does so only when the crash belongs to the running process, and it first tells
     * CrashPluginHelper the crash time and cache flag.
     */
    private static void recordLatestCrashInfo(@NonNull ExceptionBean crashInfo, boolean isCache) {
        // Crashes from other processes, such as a cached tombstone written by a child process, are
        // neither recorded nor added to the history here.
        if (!ApmManager.getInstance().getProcessName().equals(crashInfo.getCrashProcessName())) {
            return;
        }

        CrashPluginHelper.recordCrashInfo(crashInfo.getCrashTime(), isCache);

        final String crashInfoStr = JsonUtils.toJson(crashInfo);
        if (TextUtils.isEmpty(crashInfoStr)) {
            ApmLog.info(TAG, "recordLatestCrashInfo crashInfo str is empty.");
            return;
        }

        try {
            JSONArray tempAry = getLastCrashJsonArray();
            if (tempAry == null) {
                tempAry = new JSONArray();
            }

            final int maxInfoCount = 10;
            // When exactly ten entries exist, the oldest at index 0 is dropped before appending,
            // so the history stays at ten. An older history longer than ten is not shortened.
            if (tempAry.length() == maxInfoCount) {
                JSONArray shortArr = new JSONArray();
                for (int i = 1; i < tempAry.length(); i++) {
                    shortArr.put(tempAry.getJSONObject(i));
                }
                tempAry = shortArr;
            }
            tempAry.put(new JSONObject(crashInfoStr));

            final File lastCrashFile = new File(lastCrashInfoPath);
            // The new history is written to a temporary sibling named with an elapsed-time suffix
            // and then renamed over the real file, so the old file is replaced only after the full
            // text has been written.
            File tempCrashFile = new File(lastCrashFile.getPath() + "_" + SystemClock.elapsedRealtime());
            FileUtils.writeBytes(tempAry.toString().getBytes(), tempCrashFile);
            if (lastCrashFile.exists()) {
                lastCrashFile.delete();
            }
            tempCrashFile.renameTo(lastCrashFile);
        } catch (Exception e) {
            ApmLog.info(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Writes the JSON to the file CrashReportFiles gives for this type and crash time, replacing
     * any existing file, and returns that file's path even if the write or rename failed.
     */
    public static String saveCrashInfoToFile(JSONObject crashInfo, String type, long crashTime) {
        File file = CrashReportFiles.getCrashFile(ApmManager.getInstance().getApplication(), type, crashTime);
        // The elapsed-realtime suffix gives a fresh temporary name for each call. The final name
        // appears only through the rename after the bytes are written.
        File tempFile = new File(file.getPath() + "_" + SystemClock.elapsedRealtime());

        FileUtils.writeBytes(crashInfo.toString().getBytes(), tempFile);
        if (file.exists()) {
            file.delete();
        }

        tempFile.renameTo(file);
        return file.getPath();
    }

    /**
     * Starts CrashReportIntentService with an intent that carries the saved file's path and crash
     * type. If the file is not readable, it also carries a slimmed copy of the JSON. It returns
     * false when nothing is started and true once a start has been attempted, whether or not it
     * succeeded.
     */
    public static boolean startReportService(ExceptionBean crashInfo, JSONObject crashJson, String crashFilePath, String crashType) {
        ApmLog.info(TAG, "startReportService.");

        // A Java DeadSystemException means the system server is gone, so no attempt is made to
        // start a service.
        if (crashInfo.getCrashType() == 1 &&
                "android.os.DeadSystemException".equals(crashInfo.getExceptionName())) {
            ApmLog.info(TAG, "startReportService DeadSystemException not start service.");
            return false;
        }

        Application application = ApmManager.getInstance().getApplication();
        ComponentName componentName = null;
        CrashIntent crashIntent = null;
        try {
            // A failure building the CrashIntent, or a null result, ends the attempt with false.
            crashIntent = CrashIntent.create(crashFilePath, crashType);
        } catch (Throwable throwable) {
            ApmLog.error(TAG, "buildCrashIntent fail.", throwable);
        }

        if (crashIntent == null) {
            ApmLog.info(TAG, "startReportService crashIntent is null, return");
            return false;
        }

        Intent intent = new Intent(application, CrashReportIntentService.class);
        intent.setAction("papm.crash.service.action.crashReport");
        // The default is false, so the service reads the crash from the file unless the branch
        // below embeds it.
        intent.putExtra("hasCrashInfo", false);

        try {
            intent.putExtra("crashIntent", crashIntent);
        } catch (Throwable t) {
            ApmLog.error(TAG, "startReportService putExtra fail.", t);
            return false;
        }

        File crashFile = new File(crashFilePath);
        // When the saved file is missing, the JSON travels in the intent instead. Large text
        // fields are blanked and only the first thread, the crashing one, is kept, to keep the
        // intent small.
        if (!crashFile.exists() || !crashFile.canRead()) {
            try {
                crashJson.optJSONObject("content")
                        .optJSONObject("appBase")
                        .optJSONObject("otherData")
                        .put("lastPageUrlWithParams", "");

                JSONObject crashInfoBase = crashJson.optJSONObject("content")
                        .optJSONObject("crashInfoBase");
                crashInfoBase.put("logcat", "");
                crashInfoBase.put("pageLog", "");
                crashInfoBase.put("registerData", "");

                JSONObject firstThreadBases = crashJson.optJSONObject("content")
                        .optJSONArray("threadBases").optJSONObject(0);

                JSONArray threadBases = new JSONArray();
                threadBases.put(firstThreadBases);
                crashJson.optJSONObject("content").put("threadBases", threadBases);

                intent.putExtra("hasCrashInfo", true);
                intent.putExtra("crashInfo", crashJson.toString());
            } catch (Throwable throwable) {
                ApmLog.error(TAG, "rebuild crash json info fail.", throwable);
            }
        }

        try {
            // startService can throw, for example when background starts are not allowed. The
            // throwable is logged and componentName stays null.
            componentName = application.startService(intent);
            ApmLog.info(TAG, "startService result: " + componentName);
        } catch (Throwable throwable) {
            ApmLog.error(TAG, "", throwable);
        }

        String className = CrashReportIntentService.class.getName();
        // When the plain start returned null or another component, the same intent is resent as a
        // foreground-service start with isStartForeground set.
        if (componentName == null || !className.equals(componentName.getClassName())) {
            intent.putExtra("isStartForeground", true);
            ForegroundServiceCompat.startForegroundServiceSafely(application, intent);
        }

        return true;
    }

    /**
     * Returns whether the given text contains the fortified FD_SET check symbol; the caller passes
     * the native backtrace here.
     */
    private static boolean containsFdSetCheck(@NonNull String abortMessage) {
        return abortMessage.contains("__FD_SET_chk");
    }
}
