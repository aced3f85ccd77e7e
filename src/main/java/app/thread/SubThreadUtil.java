package app.thread;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single sub thread, off the caller's thread.
 */
public final class SubThreadUtil {

    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("SubThread"));

    private SubThreadUtil() {
    }

    public static void execute(@NonNull Runnable runnable) {
        executor.execute(runnable);
    }
}
