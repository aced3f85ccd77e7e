package xmg.mobilebase.threadpool;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What one thread runs: the name and tag of its latest task, when it began, and how many tasks
 * the thread has begun.
 */
public class ThreadInfoBuilder {
    @Nullable
    private volatile String name;
    @Nullable
    private volatile String tag;
    private volatile long startUptime;
    private volatile int taskCount;

    /**
     * Called on the thread itself as each task begins.
     */
    @NonNull
    public ThreadInfoBuilder withNameAndTag(@NonNull String name, @Nullable String tag) {
        this.name = name;
        this.tag = tag;
        this.startUptime = SystemClock.uptimeMillis();
        this.taskCount++;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        return "ThreadInfo{name=" + name + ", tag=" + tag + ", start=" + startUptime + ", count=" + taskCount + "}";
    }
}
