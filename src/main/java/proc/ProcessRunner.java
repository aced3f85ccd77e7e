package proc;

import java.io.IOException;

import log.Logger;

/**
 * Starts native processes for the app's helpers; each start names its caller in the log.
 */
public final class ProcessRunner {

    private static final String TAG = "ProcessRunner";

    private ProcessRunner() {
    }

    public static Process exec(String command, String caller) throws IOException {
        Logger.i(TAG, caller + " exec " + command);
        return Runtime.getRuntime().exec(command);
    }

    public static Process execArray(String[] cmdArray, String caller) throws IOException {
        Logger.i(TAG, caller + " exec " + String.join(" ", cmdArray));
        return Runtime.getRuntime().exec(cmdArray);
    }
}
