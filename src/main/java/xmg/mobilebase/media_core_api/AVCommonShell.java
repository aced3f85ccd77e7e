/*
 * A lazily created singleton that forwards each AVCommon call to an instance of
 * ShellImplRegistry.avCommonImplClass. Each public method first builds impl if it is still null,
 * then delegates to it. When no implementation can be built, the method reports
 * error_interface_no_impl, logs "no impl" and returns a fallback. The fallback is the caller's
 * default for flag and string reads, the unchanged path for transform, an empty string for session
 * info, and 0, false or null elsewhere. Creation is retried on every call while impl stays null,
 * so a class registered later is picked up.
 */
package xmg.mobilebase.media_core_api;

import android.content.Context;

import java.util.List;

import log.Logger;

public class AVCommonShell {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * shell to other threads.
     */
    private static volatile AVCommonShell instance;

    /**
     * Null until createImpl succeeds. Once set it is never cleared, not even by release().
     */
    private AVCommon impl;

    private AVCommonShell() {
    }

    /**
     * Double-checked locking. The unlocked first check avoids taking the lock once the instance
     * exists. The second check inside the lock stops two threads that both saw null from each
     * creating a shell.
     */
    public static AVCommonShell getInstance() {
        if (instance == null) {
            synchronized (AVCommonShell.class) {
                if (instance == null) {
                    instance = new AVCommonShell();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the registered class reflectively through its no-arg constructor. Any exception, such
     * as a missing or inaccessible constructor or a throwing constructor, is logged and turned
     * into null. Callers then see the same outcome as when no class is registered.
     */
    private AVCommon createImpl() {
        if (ShellImplRegistry.avCommonImplClass != null) {
            try {
                return ShellImplRegistry.avCommonImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }


    public Context getContext() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getContext();
        }
        // Reached only when creation failed. This report and log repeat on every call until an
        // implementation can be built.
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return null;
    }

    public String getSessionInfo() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getSessionInfo();
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        // Returns an empty string, not null, so callers can use the result directly without an
        // implementation.
        return "";
    }

    public boolean checkFlag(String key, boolean defaultValue) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.checkFlag(key, defaultValue);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return defaultValue;
    }

    public AVCommon.PlaybackResult startSession(String playUrl, boolean y, boolean x, long type, int ttl, boolean isEncrypt) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.startSession(playUrl, y, x, type, ttl, isEncrypt);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return null;
    }

    /**
     * Without an implementation nothing is read; defaultValue is returned.
     */
    public boolean getBoolean(String ignore, String key, boolean defaultValue) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            // The first argument, named ignore here, is still passed on as the interface's section
            // argument.
            return impl.getBoolean(ignore, key, defaultValue);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return defaultValue;
    }

    public String getStringValue(String key, String xee, String def) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getStringValue(key, xee, def);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return def;
    }

    public int getStatus() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getStatus();
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return 0;
    }

    public AVCommon.TrackHandle acquire(String key, int timeout) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.acquire(key, timeout);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return null;
    }

    /**
     * Without an implementation this returns null rather than an empty list, so callers must check
     * before iterating.
     */
    public List<String> listValues(String tag, String key, boolean section) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.listValues(tag, key, section);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return null;
    }

    public String getUuid() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getUuid();
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return null;
    }

    public boolean isReady() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.isReady();
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        return false;
    }

    /**
     * Without an implementation the write is dropped, and only the error report and log record the
     * attempt.
     */
    public void setFlag(String key, String name, boolean enable) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.setFlag(key, name, enable);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
    }

    public void put(String tag, String k, String value) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.put(tag, k, value);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
    }

    public void clearKey(String tag) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.clearKey(tag);
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
    }

    public String transform(String path) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.transform(path);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
        // Without an implementation, callers get back exactly the path they passed in.
        return path;
    }

    /**
     * If no implementation exists yet, one is created just to be released. impl is kept
     * afterwards, so later calls go to the same object.
     */
    public void release() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            impl.release();
            return;
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("AVCommonShell", "no impl");
    }
}
