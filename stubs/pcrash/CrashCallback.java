// Stand-in for the native crash-capture SDK that app.crash.CrashPlugin drives (package pcrash; a
// prebuilt library with a native core, not served). Here its native part is absent, as on a device
// without the library: CrashMonitor.init answers an error code and no native crash, ANR or exit
// callback ever comes. Java crashes are handled by the app's own CrashExceptionHandler.
package pcrash;

/** Told of each crash file the SDK wrote (native crash or ANR), by its type name and path. */
public interface CrashCallback {

    void onCrashFile(String crashType, String logPath);
}
