/*
 * The count is per factory instance: SubThreadUtil's factory names its threads SubThread-1,
 * SubThread-2 and onward.
 */
package app.thread;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread "<name>-<n>", n counting from 1 per factory.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    /**
     * getAndIncrement is atomic, so threads made concurrently never share a number.
     */
    private final AtomicInteger threadCount = new AtomicInteger(1);

    public NamedThreadFactory(@NonNull String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        return new Thread(runnable, name + "-" + threadCount.getAndIncrement());
    }
}
