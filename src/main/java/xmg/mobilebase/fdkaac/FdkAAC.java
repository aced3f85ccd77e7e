/*
 * Loads the fdk_aac native library lazily and reports whether it is available. The two native
 * handle getters can only be linked once the library is loaded.
 */
package xmg.mobilebase.fdkaac;

import android.util.Log;

import log.Logger;

public class FdkAAC {
    private static final String TAG = "FdkAAC";

    private static boolean loaded;

    /**
     * The fast path skips the lock once loading has succeeded. After a failed load, every call
     * retries under the class lock.
     */
    public static boolean isLoaded() {
        if (loaded) {
            return true;
        }

        synchronized (FdkAAC.class) {
            if (!loaded) {
                loadNativeLibrary();
            }
        }

        return loaded;
    }

    private static void loadNativeLibrary() {
        boolean isLoadSuccess = false;
        try {
            System.loadLibrary("fdk_aac");
            isLoadSuccess = true;
        } catch (Throwable t) {
            Logger.debug(TAG, "load libfdk_aac.so failed,error=" + Log.getStackTraceString(t));
            t.printStackTrace();
        }
        // Any Throwable, including UnsatisfiedLinkError, leaves loaded false.
        loaded = isLoadSuccess;

        if (loaded) {
            Logger.notice(TAG, "libfdk_aac.so load success");
        }
    }

    private static native long getNativeDecoderHandle(int channel);

    private static native long getNativeEncoderHandle(int channel);
}
