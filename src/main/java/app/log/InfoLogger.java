/*
 * Forwards an info message and its tag unchanged to Logger.info.
 */
package app.log;

import log.Logger;

public class InfoLogger {

    public static void logInfo(String tag, String info) {
        Logger.info(tag, info);
    }
}
