/*
 * Routes tagged messages at four levels to the matching Logger method, dropping any message that
 * is null or empty.
 */
package app.log;

import android.text.TextUtils;

import log.Logger;

public class LogDispatcher {

    public static void logVerbose(String tag, String info) {

        // TextUtils.isEmpty is true for null or zero length, so such messages never reach Logger;
        // the tag is not checked.
        if(TextUtils.isEmpty(info)) {
            return;
        }
        Logger.verbose(tag, info);
    }

    public static void logError(String tag, String errorMsg)  {
        if(TextUtils.isEmpty(errorMsg)) {
            return;
        }
        Logger.error(tag, errorMsg);
    }

    public static void logInfo(String tag, String info) {
        if(TextUtils.isEmpty(info)) {
            return;
        }
        Logger.info(tag, info);
    }

    public static void logWarn(String tag, String warnMsg) {
        if(TextUtils.isEmpty(warnMsg)) {
            return;
        }
        Logger.warn(tag, warnMsg);
    }

}
