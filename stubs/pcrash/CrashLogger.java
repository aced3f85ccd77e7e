// Stand-in for the native crash-capture SDK that app.crash.CrashPlugin drives (package pcrash; a
// prebuilt library with a native core, not served). Here its native part is absent, as on a device
// without the library: CrashMonitor.init answers an error code and no native crash, ANR or exit
// callback ever comes. Java crashes are handled by the app's own CrashExceptionHandler.
package pcrash;

/** Where the SDK logs. */
public interface CrashLogger {

    void info(String tag, String msg);

    void debug(String tag, String msg);

    void warn(String tag, String msg, Throwable thr);

    void error(String tag, String msg, Throwable thr);
}
