package com.melvetor.bg.base.util;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Log of a request's flow (what went out, what came back), kept at info level.
 */
public class FlowLog {
    public static void log(String tag, String format, Object... args) {
        Log.info(tag, format, args);
    }
}
