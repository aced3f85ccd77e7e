package xmg.mobilebase.iris;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import am_okdownload.DownloadTask;

/**
 * The download runtime of Iris: its dispatcher starts engine tasks with the listener they carry,
 * at most MAX_RUNNING at a time; the others wait in order.
 */
public class DownloadRuntime {
    private static final DownloadRuntime INSTANCE = new DownloadRuntime();

    private final Dispatcher dispatcher = new Dispatcher();

    @NonNull
    public static DownloadRuntime getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public static class Dispatcher {
        static final int MAX_RUNNING = 5;

        private final Deque<DownloadTask> waiting = new ArrayDeque<>();
        private final List<DownloadTask> running = new ArrayList<>();

        /**
         * Queues the task (again) and starts what may run.
         */
        public synchronized void enqueue(@NonNull DownloadTask task) {
            if (!waiting.contains(task) && !running.contains(task)) {
                waiting.addLast(task);
            }
            flush();
        }

        /**
         * Starts waiting tasks while fewer than MAX_RUNNING run.
         */
        public synchronized void flush() {
            trim();
            while (running.size() < MAX_RUNNING && !waiting.isEmpty()) {
                DownloadTask task = waiting.pollFirst();
                running.add(task);
                task.enqueue(task.getListener());
            }
        }

        /**
         * Forgets running tasks the engine no longer runs.
         */
        public synchronized void trim() {
            for (int i = running.size() - 1; i >= 0; i--) {
                if (IrisUtils.getStatusCode(running.get(i)) != 2 && IrisUtils.getStatusCode(running.get(i)) != 1) {
                    running.remove(i);
                }
            }
        }
    }
}
