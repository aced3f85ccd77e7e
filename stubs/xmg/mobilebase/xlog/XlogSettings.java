package xmg.mobilebase.xlog;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 */
public class XlogSettings {
    private static volatile int versionCode;

    public static void setVersionCode(int code) {
        versionCode = code;
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
