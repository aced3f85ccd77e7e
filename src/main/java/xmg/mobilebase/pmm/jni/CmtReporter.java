/*
 * Wraps the native reporting library's JNI entry points in static Java methods that catch any
 * Throwable and log it instead of letting it reach the caller. Most wrappers retry the native call
 * once after a failure, while the storage-expiry, AB-option and class-prefetch wrappers log once
 * and give up. The class also holds one process-wide callback, which InterfaceForCmtReportNative
 * reads through getCallback when native code hands over report data. No wrapper reports failure to
 * its caller except preFindClassSafely.
 */
package xmg.mobilebase.pmm.jni;

import android.util.Log;

import log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import cmt.CmtCallback;

public class CmtReporter {
    static private final String TAG = "PMM.CmtReporter";
    /**
     * Stays null until setCallback is called, and report data arriving before that is not
     * delivered.
     */
    static private CmtCallback callback;

    /**
     * SOURCE retention means the annotation is dropped at compile time, and the constants are used
     * as plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestStatus {
        int CMT_REQUEST_RETURNED = 0;
        int CMT_REQUEST_FAILED = 1;
        int CMT_REQUEST_NO_NETWORK = 2;
        int CMT_REQUEST_ERROR_REPORT = 3;
    }

    /**
     * Calling any native method before its library is loaded throws UnsatisfiedLinkError, which
     * the public wrappers catch.
     */
    private static native void init(String pathName);

    private static native void cmtUnFreeze(boolean forceUploadErrorCache);

    private static native void cmtFreeze();

    private static native void setClientVersion(String version);

    private static native void setStorageExpires(int flushError, int flushNormal);

    private static native void setReportStrategy(int limitSize, int intervalForcedKToS, int intervalForcedKToNS, int intervalNoForcedKToS);

    private static native void setAbMd5(boolean abOpt);

    private static native void setAbStrOpt(boolean abOpt);

    private static native void setAbSaveErrorReportData(boolean abOpt);

    private static native void cmtSendCallback(long dataPtr, String dataHash, int callbackType, long third);

    private static native void handleCacheFile();

    private static native void cmtFlushErrorReportCache();

    private static native void cmtByteDataCollect(String dataKey, byte[] inputData);

    private static native void cmtByteDataCollectRapidly(String dataKey, byte[] inputData);

    private static native boolean preFindClass();

    /**
     * Retries init once and then only logs, so the caller cannot tell whether the native side was
     * initialised.
     */
    public static void initialize(String libFullPath) {
        try {
            init(libFullPath);
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, init, th:%s", e.toString());
            try {
                init(libFullPath);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, init, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Each attempt is timed with wall-clock milliseconds, and failures log the full stack trace
     * rather than only the exception text.
     */
    public static void freeze() {
        try {
            long start = System.currentTimeMillis();
            cmtFreeze();
            Logger.i(TAG, "cmtFreeze cost time(ms) : " + (System.currentTimeMillis() - start));
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, cmtFreeze, th:%s", Log.getStackTraceString(e));
            try {
                long start = System.currentTimeMillis();
                cmtFreeze();
                Logger.i(TAG, "second cmtFreeze cost time(ms) : " + (System.currentTimeMillis() - start));
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, cmtFreeze, th2:%s", Log.getStackTraceString(e2));
            }
        }
    }

    /**
     * Same retry-once-then-log pattern as initialize.
     */
    public static void updateClientVersion(String version) {
        try {
            setClientVersion(version);
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, setClientVersion, th:%s", e.toString());
            try {
                setClientVersion(version);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, setClientVersion, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Unlike most wrappers, this one does not retry, so one failure leaves the native expiry
     * settings unchanged.
     */
    public static void applyStorageExpires(int errorExpires, int normalExpires) {
        try {
            setStorageExpires(errorExpires, normalExpires);
        } catch (Throwable e) {
            Logger.f(TAG, "setStorageExpires fail, th:%s", e.toString());
        }
    }

    /**
     * The four values pass to native code unchecked, so any range rules are enforced only there.
     */
    public static void applyReportStrategy(int limitSize, int intervalForcedKToS, int intervalForcedKToNS, int intervalNoForcedKToS) {
        try {
            setReportStrategy(limitSize, intervalForcedKToS, intervalForcedKToNS, intervalNoForcedKToS);
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, setReportStrategy, th:%s", e.toString());
            try {
                setReportStrategy(limitSize, intervalForcedKToS, intervalForcedKToNS, intervalNoForcedKToS);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, setReportStrategy, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Only a successful call is logged at info level, which gives a record of the applied value.
     */
    public static void setAbMd5Option(boolean abOpt) {
        try {
            setAbMd5(abOpt);
            Logger.i(TAG, "setAbMd5Opt: " + abOpt);
        } catch (Throwable e) {
            Logger.f(TAG, "setAbMd5Opt fail, th:%s", e.toString());
        }
    }

    /**
     * Single attempt, with no retry.
     */
    public static void setAbStringOption(boolean abOpt) {
        try {
            setAbStrOpt(abOpt);
        } catch (Throwable e) {
            Logger.f(TAG, "setAbStringOpt fail, th:%s", e.toString());
        }
    }

    /**
     * Single attempt, with no retry.
     */
    public static void setAbSaveErrorReport(boolean abOpt) {
        try {
            setAbSaveErrorReportData(abOpt);
        } catch (Throwable e) {
            Logger.f(TAG, "setAbSaveErrorReportData fail, th:%s", e.toString());
        }
    }

    /**
     * The same arguments are passed unchanged on the retry, and dataPtr is an opaque native value
     * that Java only forwards.
     */
    public static void sendCallback(long dataPtr, String dataHash, int callbackType, long third) {
        try {
            cmtSendCallback(dataPtr, dataHash, callbackType, third);
        } catch (Throwable e) {
            // The log prints dataHash under a url label and third under an httpCode label.
            Logger.f(TAG, "try once more, cmtSendCallback, url:%s, httpCode:%d, th:%s", dataHash, third, e.toString());
            try {
                cmtSendCallback(dataPtr, dataHash, callbackType, third);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, cmtSendCallback, url:%s, httpCode:%d, th2:%s", dataHash, third, e2.toString());
            }
        }
    }

    /**
     * Retries once on failure, and a second failure is only logged.
     */
    public static void processCacheFile() {
        try {
            handleCacheFile();
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, handleCacheFile, th:%s", e.toString());
            try {
                handleCacheFile();
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, handleCacheFile, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Retries once on failure, and a second failure is only logged.
     */
    public static void flushErrorReportCache() {
        try {
            cmtFlushErrorReportCache();
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, cmtFlushErrorReportCache, th:%s", e.toString());
            try {
                cmtFlushErrorReportCache();
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, cmtFlushErrorReportCache, th2:%s", e2.toString());
            }
        }
    }

    /**
     * The byte array is passed by reference to native code, and the same array is sent again on
     * retry.
     */
    public static void collectByteData(String dataKey, byte[] inputData) {
        try {
            cmtByteDataCollect(dataKey, inputData);
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, cmtByteDataCollect, th:%s", e.toString());
            try {
                cmtByteDataCollect(dataKey, inputData);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, cmtByteDataCollect, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Same retry pattern as collectByteData, but it calls the rapid native collector.
     */
    public static void collectByteDataRapidly(String dataKey, byte[] inputData) {
        try {
            cmtByteDataCollectRapidly(dataKey, inputData);
        } catch (Throwable e) {
            Logger.f(TAG, "try once more, cmtByteDataCollectRapidly, th:%s", e.toString());
            try {
                cmtByteDataCollectRapidly(dataKey, inputData);
            } catch (Throwable e2) {
                Logger.f(TAG, "try once more end, cmtByteDataCollectRapidly, th2:%s", e2.toString());
            }
        }
    }

    /**
     * Returns false both when native code reports false and when the call throws, so callers
     * cannot tell these two cases apart.
     */
    public static boolean preFindClassSafely() {
        try {
            return preFindClass();
        } catch (Throwable e) {
            Logger.f(TAG, "preFindClass fail, th:%s", e.toString());
        }
        return false;
    }

    /**
     * Protected static access lets InterfaceForCmtReportNative, in the same package, read the
     * callback without exposing it publicly.
     */
    protected static CmtCallback getCallback() {
        return callback;
    }

    /**
     * Replaces any earlier callback, and passing null stops delivery of report data.
     */
    public static void setCallback(CmtCallback cb) {
        callback = cb;
    }
}
