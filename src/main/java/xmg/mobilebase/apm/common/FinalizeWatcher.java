/*
 * Runs registered callbacks when the garbage collector enqueues phantom references onto a shared
 * queue. One background task loops forever: it sleeps on the callbacks map's monitor while the map
 * is empty, then blocks on the reference queue. For each reference dequeued, it removes and runs
 * that reference's callback under the map's lock. Construction also tries to load the papmCommon
 * native library, and the watcher starts even when that load fails.
 */
package xmg.mobilebase.apm.common;

import app.thread2.TaskExecutor;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

public class FinalizeWatcher {

    private ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    /**
     * Holding the PhantomReference keys strongly keeps them reachable, which they must be to get
     * enqueued. PhantomReference does not override equals, so lookups match by identity.
     */
    private Map<PhantomReference, FinalizeCallback> callbacks = new HashMap<>();
    private boolean loaded = false;

    private FinalizeWatcher() {
        try {
            System.loadLibrary("papmCommon");
            loaded = true;
            ApmLog.logWarning("FinalizeWatcher", "papmCommon so load success.");
        } catch (Throwable throwable) {
            ApmLog.logFatal("FinalizeWatcher", "papmCommon so load fail.", throwable);
        }
        startWatching();
    }

    public interface FinalizeCallback {
        void onFinalize();
    }

    static native void applyFreeFunction(long ptr, long freeFunction);

    private void startWatching() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    synchronized (callbacks) {
                        if (callbacks.isEmpty()) {
                            try {
                                ApmLog.logWarning("FinalizeWatcher", "finalizeCallbacks is empty, wait.");
                                // Any thread that adds to the map must notify on it while holding
                                // its lock, or this task stays parked here.
                                callbacks.wait();
                            } catch (InterruptedException e) {
                                ApmLog.logFatal("FinalizeWatcher", "InterruptedException 1", e);
                            }
                        }
                    }

                    ApmLog.logWarning("FinalizeWatcher", "finalizeCallbacks not empty, watch referenceQueue.");
                    try {
                        PhantomReference reference = (PhantomReference) referenceQueue.remove();
                        synchronized (callbacks) {
                            FinalizeCallback finalizeCallback = callbacks.remove(reference);
                            ApmLog.logWarning("FinalizeWatcher", "referenceQueue.remove: " + reference + " callback: " + finalizeCallback);
                            if (finalizeCallback != null) {
                                try {
                                    // The callback runs while the map's lock is held, so a slow
                                    // callback delays every other thread that synchronizes on the
                                    // map.
                                    finalizeCallback.onFinalize();
                                } catch (Throwable throwable) {
                                    ApmLog.logFatal("FinalizeWatcher", "onFinalize error.", throwable);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        ApmLog.logFatal("FinalizeWatcher", "InterruptedException 2", e);
                    }
                }
            }
        });
    }
}
