package upgrade;

import log.Logger;

/**
 * The log of the upgrade and patch flow steps.
 */
public final class ReportLogger {

    private ReportLogger() {
    }

    public static void log(String tag, String msg) {
        Logger.i(tag, msg);
    }
}
