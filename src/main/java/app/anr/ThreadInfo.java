/*
 * Mutable record of one parsed thread: id, name, a key taken from its first native or "at" frame,
 * and the frame list that AnrTraceParser fills. hasFrames needs both a name and at least one
 * frame. isMainThread compares the name with "main". toString prints one header line, then one
 * line per frame.
 */
package app.anr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xmg.mobilebase.apm.common.protocol.RecordItem;

public class ThreadInfo {
    public long threadId;
    public String threadName;
    public String stackKey;
    /**
     * Starts empty so the parser can add frames directly. The parser may later replace it with a
     * sub-list view capped at 150 frames.
     */
    public List<RecordItem> frames = new ArrayList<>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("threadName=");
        sb.append(this.threadName);
        sb.append("\t");
        sb.append("stackKey=");
        sb.append(this.stackKey);
        sb.append("\t");
        sb.append("threadId=");
        sb.append(this.threadId);
        sb.append("\n");
        for (RecordItem frameItem : this.frames) {
            sb.append(frameItem.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    public String getStackKey() {
        return this.stackKey;
    }

    public List<RecordItem> getFrames() {
        return this.frames;
    }

    public long getThreadId() {
        return this.threadId;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public boolean hasFrames() {
        return this.frames.size() > 0 && this.threadName != null;
    }

    public boolean isMainThread() {
        return "main".equals(this.threadName);
    }

    private static final Set<String> systemPrefixes =
            new HashSet<>(
                    Arrays.asList(
                            "android.",
                            "dalvik.",
                            "java.",
                            "com.android.",
                            "libcore.",
                            "de.robv.android"));
}
