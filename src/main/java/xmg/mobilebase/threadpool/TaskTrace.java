/*
 * Records one named task's timeline, holding its biz, thread type and optional tag, plus three
 * clocks (uptime, elapsed realtime, thread CPU time) at submit, start and end. No method here sets
 * the submit times.
 */
package xmg.mobilebase.threadpool;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TaskTrace {

    @NonNull
    public ThreadBiz threadBiz;
    @NonNull
    public String name;
    @NonNull
    public ThreadType threadType;
    @Nullable
    public String tag;
    public long submitUptime;
    public long startUptime;
    public long endUptime;
    public long submitElapsed;
    public long startElapsed;
    public long endElapsed;
    public long startThreadTime;
    public long endThreadTime;

    public byte startState = 0;
    public byte endState = 0;

    public byte flags = 0;

    public int concurrencyCount = 0;

    public boolean cancelled = false;

    public TaskTrace(@NonNull ThreadBiz threadBiz, @NonNull String name, @NonNull ThreadType threadType) {
        this.threadBiz = threadBiz;
        this.name = name;
        this.threadType = threadType;
    }

    /**
     * ThreadPoolConfig.state at start is stored in startState; markEnd stores it in endState.
     */
    public void markStart() {
        startState = ThreadPoolConfig.state;
        // uptimeMillis stops during deep sleep while elapsedRealtime on the next line keeps
        // counting, so comparing the two deltas shows time spent asleep.
        startUptime = SystemClock.uptimeMillis();
        startElapsed = SystemClock.elapsedRealtime();
        // This is CPU time of the calling thread, so endThreadTime minus startThreadTime is
        // meaningful only when markStart and markEnd run on the same thread.
        startThreadTime = SystemClock.currentThreadTimeMillis();
    }

    public void markEnd() {
        // Counts markEnd calls on this trace; it never decreases.
        ++concurrencyCount;
        endState = ThreadPoolConfig.state;
        endUptime = SystemClock.uptimeMillis();
        endElapsed = SystemClock.elapsedRealtime();
        endThreadTime = SystemClock.currentThreadTimeMillis();
    }
}
