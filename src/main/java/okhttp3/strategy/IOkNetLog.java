package okhttp3.strategy;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Told the connect time and the total time of each call (installed through OkNetLogHolder).
 */
public interface IOkNetLog {
    void recordConnectInfo(long connTime, String ip);

    void recordTotalInfo(long totalTime, Request request, Response response);
}
