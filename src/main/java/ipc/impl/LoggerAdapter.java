/*
 * Routes log calls to Logger by their Android Log priority. ERROR and ASSERT both become errors,
 * and any other priority value is dropped without output.
 */
package ipc.impl;

import android.util.Log;

import app.logprint.LogPrinter;

import log.Logger;

public class LoggerAdapter implements LogPrinter {
    @Override
    public void printLog(int priority, String tag, String msg, Object... args) {
        switch (priority) {
            case Log.VERBOSE:
                Logger.verbose(tag, msg, args);
                break;
            case Log.INFO:
                Logger.info(tag, msg, args);
                break;
            case Log.DEBUG:
                Logger.debug(tag, msg, args);
                break;
            case Log.WARN:
                Logger.warn(tag, msg, args);
                break;
            case Log.ERROR:
            case Log.ASSERT:
                Logger.error(tag, msg, args);
                break;
            default:
                break;
        }
    }
}
