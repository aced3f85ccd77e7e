/*
 * Keeps a process-wide map from each flag path to the callbacks registered for it, and gives each
 * path one native listener handle once native init succeeds. addListener and removeListener update
 * the map under the map's lock, then under the class lock add or drop the native listener only
 * when a path gets its first callback or loses its last. Before init, registrations are only
 * recorded, and init registers every recorded path that still has no handle. Native code calls
 * onNotify, which posts each callback for that path to the thread pool.
 */
package xmg.mobilebase.ai.pnn.listener;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import callback.ControlCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import log.Logger;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 控制标志监听器JNI
 */
@Keep
public class AiControlListenerJni {
    /**
     * Per-path state: handle stays 0 until the native side returns one, and the set keeps only one
     * copy of a callback registered twice.
     */
    private static class ListenerEntry {
        public int handle;
        public Set<ControlCallback<Boolean>> callbacks = new HashSet<>();
    }

    private static final String TAG = "Ai.AiControlListenerJni";

    /**
     * Set only by init, after onInit returns true, and read under the class lock.
     */
    private static boolean initDone = false;
    /**
     * Guarded by its own monitor and keyed by flag path.
     */
    private static final Map<String, ListenerEntry> listeners = new HashMap<>();

    /**
     * 添加控制标志监听器
     * @param path 标志路径
     * @param callback 相应需要执行的回调
     * @return 未初始化或无需注册时返回true，否则返回是否向native层添加了监听器
     */
    @WorkerThread
    public static boolean addListener(@NonNull String path, @NonNull ControlCallback<Boolean> callback) {
        Logger.info(TAG, "addListener:%s, %d", path, callback.hashCode());

        final ListenerEntry entry;
        boolean isEntryJustAdded = false;
        synchronized (listeners) {
            ListenerEntry listenerEntry = listeners.get(path);
            if (listenerEntry == null) {
                listenerEntry = new ListenerEntry();
                listeners.put(path, listenerEntry);
                isEntryJustAdded = true;
            }

            listenerEntry.callbacks.add(callback);
            entry = listenerEntry;
        }

        // Native registration runs under the class lock, so it cannot overlap init while init
        // walks the same entries.
        synchronized (AiControlListenerJni.class) {
            if (!initDone) {
                return true;
            }

            // Later callbacks for a path share the native listener created for its first callback.
            if (!isEntryJustAdded) {
                return true;
            }

            if (entry.handle != 0) {
                return true; // Already exists!
            }

            try {
                entry.handle = addListener(path);
            } catch (Throwable tr) {
                Logger.error(TAG, "addListener", tr);
            }

            // A thrown native call leaves handle at 0, so this returns false. For example, a
            // handle of 5 returns true, and 0 or a negative handle returns false.
            return entry.handle > 0;
        }
    }

    /**
     * 移除控制标志监听器
     * @param path  标志路径
     * @param callback  相应的回调
     */
    @WorkerThread
    public static void removeListener(@NonNull String path, @NonNull ControlCallback<Boolean> callback) {
        Logger.info(TAG, "removeListener:%s, %d", path, callback.hashCode());

        final ListenerEntry entry;
        boolean isEntryJustDeleted = false;
        synchronized (listeners) {
            final ListenerEntry listenerEntry = listeners.get(path);
            if (listenerEntry == null) {
                return;
            }

            listenerEntry.callbacks.remove(callback);

            // The path leaves the map only when its last callback goes, so a later add builds a
            // fresh entry and asks for a new native handle.
            if (listenerEntry.callbacks.isEmpty()) {
                listeners.remove(path);
                isEntryJustDeleted = true;
            }

            entry = listenerEntry;
        }

        synchronized (AiControlListenerJni.class) {
            if (!initDone) {
                return;
            }

            if (!isEntryJustDeleted) {
                return;
            }

            // An entry that never got a positive handle has no native listener to remove.
            if (entry.handle > 0) {
                try {
                    removeListener(entry.handle);
                } catch (Throwable tr) {
                    Logger.error(TAG, "removeListener", tr);
                }
            }
        }
    }

    /**
     * 初始化
     */
    public static void init() {
        synchronized (AiControlListenerJni.class) {
            if (!initDone) {
                try {
                    // If onInit throws, initDone stays false and a later call to init tries again.
                    initDone = onInit();
                } catch (Throwable tr) {
                    Logger.error(TAG, "init", tr);
                }

                Logger.info(TAG, "inject %b", initDone);

                if (initDone) {
                    synchronized (listeners) {
                        for (String path : listeners.keySet()) {
                            ListenerEntry entry = listeners.get(path);
                            if (entry == null) {
                                continue;
                            }

                            // Entries that already hold a nonzero handle are skipped. A call that
                            // throws leaves the handle at 0.
                            if (entry.handle == 0) {
                                // Add listener.
                                try {
                                    entry.handle = addListener(path);
                                } catch (Throwable tr) {
                                    Logger.error(TAG, "addListener", tr);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Keep
    public static void onNotify(String path, boolean controlled) {
        Logger.info(TAG, "onNotify:%s, controlled:%b", path, controlled);

        // Callbacks are posted rather than run here, so this lock is held only while they are
        // scheduled, and each callback runs later on the pool's Ai thread.
        synchronized (listeners) {
            final ListenerEntry entry = listeners.get(path);
            if (entry != null) {
                for (ControlCallback<Boolean> callback : entry.callbacks) {
                    ThreadPool.getInstance().post(ThreadBiz.Ai, "Ai#AiControl", () -> callback.onControl(controlled));
                }
            }
        }
    }

    private static native boolean onInit();
    private static native int addListener(String path);
    private static native void removeListener(int listenerHandle);
}
