/*
 * Declares the JNI entry points of the native xlog appender and loads its library on demand;
 * hasLoadLib reports whether tryLoadLibrary has succeeded, and the native methods work only after
 * that.
 */
package xmg.mobilebase.mars.xlog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the xlog SDK's native appender (JNI class Xlog of libmarsxlog). Its work is the
 * native library, which this build does not carry: loading it fails, as on a device without the
 * library, so PLog keeps its logcat logger. The JNI methods stay native and are never linked.
 */
public class Xlog implements PLog.LogImp {
    private static volatile boolean libLoaded;

    @Nullable
    private final PLogDebugCheck debugCheck;

    public Xlog(@Nullable PLogDebugCheck debugCheck) {
        this.debugCheck = debugCheck;
    }

    public static boolean hasLoadLib() {
        return libLoaded;
    }

    /**
     * Loads the native appender; false when the library is not there.
     */
    public static synchronized boolean tryLoadLibrary(@NonNull Context context) {
        if (libLoaded) {
            return true;
        }
        // Catching Throwable also covers UnsatisfiedLinkError, which is an Error; a failed load is
        // not cached, so the next call tries again.
        try {
            System.loadLibrary("marsxlog");
            libLoaded = true;
        } catch (Throwable t) {
            libLoaded = false;
        }
        return libLoaded;
    }

    public static native void appenderOpenImpl(int maxFileSize, int compressMode, String cachePath, String logDir, String pubKey);

    public static native void appenderDelOldFilesImpl(int fileLiveDays, int cacheLiveDays);

    public static native boolean appenderOptimizeEnableImpl();

    @Override
    public native void logV(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void logD(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void logI(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void logW(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void logE(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void logF(@NonNull String kvs, @NonNull String tag, @NonNull String filename, @NonNull String funcName, int line, int level, long timeval, long maintid, @NonNull String log);

    @Override
    public native void setLogToLogcat(boolean enable);

    @Override
    public native void setLevel(int level);

    @Override
    public native int getLogLevelImpl();

    @Override
    public native void appenderFlushImpl(boolean isSync);

    @Override
    public native void appenderCloseImpl();

    @Override
    public native void appenderDelOldFilesImpl(int fileLiveDays);

    @Override
    public native void OnCreateXlogSpace(@NonNull String tag);

    @Override
    public native void OnDestroyXlogSpace();

    @Nullable
    @Override
    public native String[] GetXlogSpaceFilePathBySpaceName(@NonNull String tag);

    @Override
    public native void FlushXlogSpace(@NonNull String tag);

    @Override
    public native void CleanXlogSpace(@NonNull String tag);

    @Override
    public native void AppendLogToXlogSpace(@Nullable String tag, @Nullable String log);
}
