/*
 * Receives a request, its response and a timeline begin time for logging.
 */
package xmg.mobilebase.http;

import okhttp3.Request;
import okhttp3.Response;

public interface OkNetLog {
    void log(long timelineBeginTime, Request request, Response response);
}
