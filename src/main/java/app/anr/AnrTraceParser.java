/*
 * Turns a text thread dump into ThreadInfo records, each holding a thread name, an id, RecordItem
 * stack frames and a stack key. parseAnrTrace reads the dump line by line. A header line opens a
 * thread, and the native "#N pc", "at" and "-" lines after it become its frames. A blank line
 * closes the thread and adds it to the result, at the front when isMainThread reports true. The
 * static baseOdexLine is reset on each call and keeps the last skipped line that names both the
 * package and base.odex.
 */
package app.anr;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crash.CrashPluginHelper;
import app.diagnostics2.StackUtils;
import app.safe.SafeIntParser;
import app.safe.SafeLongParser;
import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.RecordItem;

public class AnrTraceParser {

    /**
     * Group 1 is the quoted thread name and group 2 the decimal tid, so a line reading "main"
     * prio=5 tid=1 Native gives main and 1.
     */
    @NonNull private static Pattern threadHeaderPattern = Pattern.compile("\"(.*)\".*prio=\\d+\\s+tid=(\\d+).*");

    /**
     * Group 1 is the hex pc and group 3 is the last path segment ending in .so, for example
     * libc.so in "#00 pc 1e9a8 /system/lib64/libc.so (x)".
     */
    @NonNull
    private static Pattern framePattern =
            Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+(.*/([^/]+\\.so).*)");

    /**
     * Because the parser calls find, this matches "at" plus whitespace anywhere in the line, not
     * only at its start.
     */
    @NonNull private static Pattern atPattern = Pattern.compile("at\\s+(.+)");

    @Nullable public static String baseOdexLine = null;

    /**
     * Returns false for a null or empty name, or when any ignored pattern finds a match in the
     * name.
     */
    private static boolean isUsefulThread(@Nullable String threadName) {
        if (TextUtils.isEmpty(threadName)) {
            return false;
        }

        for (Pattern invalid : ignoredThreadPatterns) {
            Matcher matcher = invalid.matcher(threadName);
            if (matcher.find()) {
                return false;
            }
        }

        return true;
    }

    /**
     * These are applied with find, so ".*Chrome.*" drops any name containing Chrome, while the
     * anchored ones match only from the start of the name.
     */
    private static Pattern[] ignoredThreadPatterns =
            new Pattern[] {
                Pattern.compile("^xcrash.*"),
                Pattern.compile("^Signal Catcher$"),
                Pattern.compile("^Jit thread pool.*"),
                Pattern.compile(".*Chrome.*"),
                Pattern.compile("^Profile Saver.*")
            };

    /*
     * Splits a thread dump into threads and their stack frames; the main thread is placed first.
     */
    @NonNull
    public static List<ThreadInfo> parseAnrTrace( @NonNull String trace, boolean verbose) {
        // Cleared so a value from an earlier dump cannot outlive this call.
        baseOdexLine = null;
        List<ThreadInfo> threadInfoList = new ArrayList<>();

        ByteArrayInputStream btip;
        try {
            // If encoding fails, an empty list is returned.
            btip = new ByteArrayInputStream(trace.getBytes("UTF-8"));
        } catch (Exception e) {
            ApmLog.f("Papm.Anr.Parser", e.getMessage());
            return threadInfoList;
        }

        InputStreamReader ir;
        try {
            ir = new InputStreamReader(btip, "UTF-8");
        } catch (Exception e) {
            ApmLog.f("Papm.Anr.Parser", e.getMessage());
            return threadInfoList;
        }

        String packageName = ApmManager.getInstance().getApplication().getPackageName();
        Map<String, String> soUuidMap = CrashPluginHelper.getSoUuidMap();
        BufferedReader reader = new BufferedReader(ir);
        String line;
        ThreadInfo curThreadInfo = null;
        try {
            int stackLevel = 0;
            while ((line = reader.readLine()) != null) {
                if (verbose) {
                    ApmLog.f("Papm.Anr.Parser", line);
                }
                // Trimming lets indented frame lines match and makes whitespace-only lines count
                // as blank.
                line = line.trim();

                if (TextUtils.isEmpty(line)) {
                    // A blank line closes only a thread that has frames, so a frameless thread
                    // stays current and keeps collecting later lines.
                    if (curThreadInfo != null && curThreadInfo.hasFrames()) {
                        // Duplicates are removed first and the list is then cut, so 180 frames
                        // that dedupe to 160 end as the first 150.
                        if (curThreadInfo.frames.size() > 150) {
                            curThreadInfo.frames =
                                    StackUtils.removeDuplicateFrames(curThreadInfo.frames);
                        }

                        if (curThreadInfo.frames.size() > 150) {
                            curThreadInfo.frames = curThreadInfo.frames.subList(0, 150);
                        }

                        if (curThreadInfo.isMainThread()) {
                            threadInfoList.add(0, curThreadInfo);
                        } else {
                            threadInfoList.add(curThreadInfo);
                        }

                        // Parsing stops once a 201st thread is added, and a thread still open at
                        // end of input with no trailing blank line is never added.
                        if (threadInfoList.size() > 200) {
                            break;
                        }

                        curThreadInfo = null;
                    }

                    continue;
                }

                Matcher headerMatcher = threadHeaderPattern.matcher(line);
                if (headerMatcher.find()) {
                    String tName = headerMatcher.group(1);

                    if (!isUsefulThread(tName)) {
                        ApmLog.i("Papm.Anr.Parser", "thread : " + tName + " ,usable.");
                        // Clearing the current thread makes the check below skip every line of an
                        // ignored thread until the next header.
                        curThreadInfo = null;
                        continue;
                    }

                    ThreadInfo threadInfo = new ThreadInfo();
                    threadInfo.threadName = tName;
                    threadInfo.threadId = SafeIntParser.parseInt(headerMatcher.group(2));

                    curThreadInfo = threadInfo;
                    // Frame levels restart at 0 for each thread.
                    stackLevel = 0;

                    continue;
                } else if (curThreadInfo == null) {
                    continue;
                }

                // -------- 解析堆栈
                Matcher frameMatcher = framePattern.matcher(line);
                boolean hasFrame = frameMatcher.find();

                Matcher atMatcher = atPattern.matcher(line);
                boolean hasAtLine = atMatcher.find();

                // Lines that are neither native frames, "at" frames nor "-" lines are skipped
                if (!hasFrame && !hasAtLine && !line.startsWith("-")) {
                    if (line.contains(packageName) && line.contains("base.odex")) {
                        baseOdexLine = line;
                    }
                    continue;
                }

                RecordItem recordItem = new RecordItem();
                curThreadInfo.frames.add(recordItem);
                recordItem.level = stackLevel;
                stackLevel++;
                if (hasFrame) {
                    // The pc is read as hex, so "1e9a8" is stored as 125352.
                    recordItem.timeMs = SafeLongParser.parseLongRadix(frameMatcher.group(1), 16);
                    recordItem.label = frameMatcher.group(0);
                    // The tag is the mapped id for the library's file name, or an empty string
                    // when it is not in the map.
                    String apmId = soUuidMap.get(frameMatcher.group(3));
                    if (apmId == null) {
                        apmId = "";
                    }

                    recordItem.tag = apmId;

                    // The stack key is the label of the thread's first native or "at" frame, and
                    // "-" lines never set it.
                    if (curThreadInfo.stackKey == null) {
                        curThreadInfo.stackKey = recordItem.label;
                    }
                } else if (hasAtLine) {
                    recordItem.label = atMatcher.group(1);
                    if (curThreadInfo.stackKey == null) {
                        curThreadInfo.stackKey = recordItem.label;
                    }
                } else {
                    recordItem.label = line;
                }
            }
        } catch (Exception e) {
            // Any exception ends the parse, but the threads already collected are still returned.
            ApmLog.f("Papm.Anr.Parser", Log.getStackTraceString(e));
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return threadInfoList;
    }
}
