package xmg.mobilebase.apm.common;

/**
 * Loads the APM native library ("papmCommon") once; its native readers (logcat, CPU) may be called
 * only after a successful load.
 */
public final class NativeLoader {
    private static final String TAG = "Papm.NativeLoader";
    private static volatile Boolean loaded;

    private NativeLoader() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            synchronized (NativeLoader.class) {
                if (loaded == null) {
                    boolean ok;
                    try {
                        System.loadLibrary("papmCommon");
                        ok = true;
                    } catch (Throwable t) {
                        ApmLog.logWarning(TAG, "load papmCommon failed: " + t);
                        ok = false;
                    }
                    loaded = ok;
                }
            }
        }
        return loaded;
    }
}
