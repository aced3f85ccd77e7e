// Stand-in for the maker's device security-check SDK (package security, not served). The SDK runs
// its device checks in a native engine; that engine is not here, so, as on a device where the
// engine does not load, no check runs and none fails: the reporter is kept but never told. The
// checker still keeps its state (started, the reporter, the mock location the app hands it) and
// logs each call, so the app's calls run through.
package security;

import android.content.Context;
import android.location.Location;
import android.util.Log;

public final class SecurityChecker {
    private static final String TAG = "SecurityChecker";
    private static final SecurityChecker INSTANCE = new SecurityChecker();

    private volatile SecurityInfo reporter;
    private volatile boolean started;
    private volatile Location pendingLocation;

    private SecurityChecker() {
    }

    public static SecurityChecker getInstance() {
        return INSTANCE;
    }

    public void setReporter(SecurityInfo reporter) {
        this.reporter = reporter;
    }

    /** Starts the checks once; load asks for the check rules to be loaded first. */
    public void startChecks(Context context, boolean load) {
        if (started) {
            return;
        }
        started = true;
        Log.i(TAG, "startChecks load=" + load + ": no check engine, no check runs");
    }

    public void startSingleCheck(Context context, boolean isLoopCheck) {
        Log.i(TAG, "startSingleCheck loop=" + isLoopCheck + ": no check engine, no check runs");
    }

    /** Sends what is pending: here the mock location handed over last, if any. */
    public void flush() {
        Location location = pendingLocation;
        pendingLocation = null;
        Log.i(TAG, "flush, pending location: " + location);
    }

    /** A mock location the app saw; it goes out with the next flush. */
    public void scheduleLocationReport(Location location) {
        pendingLocation = location;
        Log.i(TAG, "scheduleLocationReport " + location);
    }

    public boolean isStarted() {
        return started;
    }
}
