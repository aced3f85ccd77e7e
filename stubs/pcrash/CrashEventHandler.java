// Stand-in for the native crash-capture SDK that app.crash.CrashPlugin drives (package pcrash; a
// prebuilt library with a native core, not served). Here its native part is absent, as on a device
// without the library: CrashMonitor.init answers an error code and no native crash, ANR or exit
// callback ever comes. Java crashes are handled by the app's own CrashExceptionHandler.
package pcrash;

/** Told when the process receives SIGQUIT (an ANR dump) and when the SDK asks the app to exit. */
public interface CrashEventHandler {

    int onSigQuit(long sigQuitTime);

    void onExitRequested();
}
