// Stand-in for the native crash-capture SDK that app.crash.CrashPlugin drives (package pcrash; a
// prebuilt library with a native core, not served). Here its native part is absent, as on a device
// without the library: CrashMonitor.init answers an error code and no native crash, ANR or exit
// callback ever comes. Java crashes are handled by the app's own CrashExceptionHandler.
package pcrash;

import android.content.Context;

public final class CrashMonitor {

    /** init answer when the native library cannot be loaded. */
    public static final int ERROR_LOAD_LIBRARY_FAILED = -2;

    private static final String TAG = "pcrash.CrashMonitor";

    private static volatile Builder config;

    private CrashMonitor() {
    }

    /**
     * Keeps the settings and tries to start native capture; without the native library that fails
     * and ERROR_LOAD_LIBRARY_FAILED is answered (0 would mean started).
     */
    public static int init(Context context, Builder builder) {
        config = builder;
        if (builder != null && builder.logger != null) {
            builder.logger.warn(TAG, "native crash capture is not available, process " + builder.processName, null);
        }
        return ERROR_LOAD_LIBRARY_FAILED;
    }

    /** Work after start-up (cleaning old files); nothing to do without native capture. */
    public static void postInit() {
        Builder builder = config;
        if (builder != null && builder.logger != null) {
            builder.logger.debug(TAG, "postInit: native crash capture is not running");
        }
    }

    public static final class Builder {
        String appVersion;
        String tombstoneDir;
        String processName;
        boolean deduplicateEnabled;
        CrashLogger logger;
        CrashCallback callback;
        CrashCallback crashListener;
        CrashDataCallback extraCallback;
        CrashEventHandler anrCallback;

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder callback(CrashCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder tombstoneDir(String tombstoneDir) {
            this.tombstoneDir = tombstoneDir;
            return this;
        }

        public Builder deduplicateEnabled(boolean enabled) {
            this.deduplicateEnabled = enabled;
            return this;
        }

        public Builder logger(CrashLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setCrashListener(CrashCallback listener) {
            this.crashListener = listener;
            return this;
        }

        public Builder setExtraCallback(CrashDataCallback callback) {
            this.extraCallback = callback;
            return this;
        }

        public Builder setAnrCallback(CrashEventHandler callback) {
            this.anrCallback = callback;
            return this;
        }

        public Builder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }
    }
}
