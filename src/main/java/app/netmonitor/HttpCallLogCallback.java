package app.netmonitor;

/**
 * log回调接口
 */
public interface HttpCallLogCallback {

    /**
     * HTTP请求数据日志
     */
    void onRequestStart(HttpCallLog requestLog);

    /**
     * HTTP请求结果日志
     */
    void onRequestEnd(HttpCallLog requestLog);

    /**
     * 日志
     */
    void onLog(String message);
}
