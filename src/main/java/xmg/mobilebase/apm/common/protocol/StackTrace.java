/*
 * Parsed stack capture: splits raw text into non-empty lines, collapses recursion when the list is
 * long, caps it at 150 lines, and records the thread name, the timestamp and whether the thread is
 * main.
 */
package xmg.mobilebase.apm.common.protocol;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.diagnostics2.StackUtils;

public class StackTrace {
    private String title;
    private List<String> stackLines;
    private String threadName;
    private boolean mainThread;
    private long timestamp;

    private static final Set<String> SYSTEM_PACKAGE_PREFIXES = new HashSet<>(Arrays.asList("android.", "dalvik.", "java.", "com.android.", "libcore.", "de.robv.android"));


    private StackTrace(List<String> lines, String title, String threadName, boolean mainThread, long timestamp) {
        this.stackLines = lines;
        this.title = title;
        this.threadName = threadName;
        this.mainThread = mainThread;
        this.timestamp = timestamp;
    }

    //处理递归
    @Nullable
    public static StackTrace create(@NonNull String threadName, long timestamp, @NonNull String stack) {
        List<String> linesList;
        // Empty pieces, such as those from a trailing or doubled newline, are skipped below.
        String[] lines = stack.split("\n");
        linesList = new ArrayList<>(lines.length);
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                linesList.add(line);
            }
        }
        // Null means there is nothing to report; PageEvent.build relies on this to leave its list
        // empty.
        if (linesList.isEmpty()) {
            return null;
        }
        // Recursion removal runs only above 150 lines; for example, 400 lines are first collapsed,
        // and whatever still exceeds 150 is cut to the first 150.
        if (linesList.size() > 150) {
            linesList = StackUtils.removeRecursion(linesList);
        }
        List<String> dropThread = linesList;
        if (linesList.size() > 150) {
            // subList is a view backed by linesList, not a separate copy.
            dropThread = linesList.subList(0, 150);
        }

        // Exact, case-sensitive match on the thread name "main".
        boolean mainThread = "main".equals(threadName);
        // The title is always empty for stacks built here.
        return new StackTrace(dropThread, "", threadName, mainThread, timestamp);
    }

    public String getTitle() {
        return title;
    }

    public List<String> getStackLines() {
        return stackLines;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getThreadName() {
        return threadName;
    }
}
