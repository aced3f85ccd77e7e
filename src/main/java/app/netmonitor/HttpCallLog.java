/*
 * A mutable record of one HTTP call: URL, total duration, optional error, and nested request,
 * response and cost records. Most setters return their own object so calls can be chained, and the
 * record is what HttpCallLogCallback receives at request start and end. The request and response
 * logs are created in the constructor, so they are never null, while costDetail and error stay
 * null until set.
 */
package app.netmonitor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * http调用日志
 */
public class HttpCallLog {

    /**
     * Set only by the constructor; no setter exists.
     */
    @NonNull
    String url;
    /**
     * Stays 0 until setDuration is called; toString reports it as requestDuration.
     */
    long duration; // 总耗时
    Throwable error; // 异常
    /**
     * Created eagerly so callers can fill it without null checks.
     */
    @NonNull
    HttpRequestLog request; // 对应的Request
    @NonNull
    HttpResponseLog response; // 对应的Response

    // 请求耗时详情
    CostDetail costDetail;

    public HttpCallLog(@NonNull String url) {
        this.url = url;
        this.request = new HttpRequestLog();
        this.response = new HttpResponseLog();
    }

    /**
     * Returns this so the duration can be chained with setError.
     */
    public HttpCallLog setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public CostDetail getCostDetail() {
        return costDetail;
    }

    public Throwable getError() {
        return error;
    }

    @NonNull
    public HttpRequestLog getRequest() {
        return request;
    }

    public long getDuration() {
        return duration;
    }

    @NonNull
    public HttpResponseLog getResponse() {
        return response;
    }

    public String getUrlString() {
        return url;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setCostDetail(CostDetail costDetail) {
        this.costDetail = costDetail;
    }

    public HttpCallLog setError(Throwable error) {
        this.error = error;
        return this;
    }

    /**
     * The error is rendered as its class and message only when present; cost detail is left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HttpCallLogData{");
        sb.append("url='").append(url).append('\'');
        sb.append(", request=").append(request);
        sb.append(", response=").append(response);
        if (error != null) {
            sb.append(", errorThrowable=").append(error.getClass()).append(":").append(error.getMessage());
        }
        sb.append(", requestDuration=").append(duration);
        sb.append('}');
        return sb.toString();
    }

    /**
     * HTTP请求日志
     */
    public static class HttpRequestLog {
        /**
         * Package-private fields filled through the setters. protocol has no getter and shows only
         * in toString.
         */
        String method; // HTTP method
        String protocol; //HTTP protocol
        Map<String, String> headers = new HashMap<>(); // Header
        String contentType; // request content type
        long contentLength; // request body length
        String body; // request body string

        // 设置body的contentLength
        public HttpRequestLog setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public String getBody() {
            return body;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getContentType() {
            return contentType;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getMethod() {
            return method;
        }

        public HttpRequestLog setMethod(String method) {
            this.method = method;
            return this;
        }

        public HttpRequestLog setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public HttpRequestLog setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public HttpRequestLog setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Headers go into a HashMap, so adding the same key twice keeps only the second value, and
         * keys are case-sensitive.
         */
        public void addHeader(String key, String value) {
            this.headers.put(key, value);
        }

        @Override
        public String toString() {
            return "HttpRequestLog{" +
                "method='" + method + '\'' +
                ", protocol='" + protocol + '\'' +
                ", headers=" + headers +
                ", contentType='" + contentType + '\'' +
                ", contentLength=" + contentLength +
                ", bodyString='" + body + '\'' +
                '}';
        }
    }

    /**
     * HTTP回包日志
     */
    public static class HttpResponseLog {
        /**
         * 0 means no code was recorded; hasResponse and isValidHttpCode both rely on that.
         */
        private int httpCode; // HTTP的响应码
        private Map<String, String> headers = new HashMap<>(); // Header
        private String contentType; // content type
        private long contentLength; // response body length
        private String body; // 返回的body
        private long transferCost; // 传输耗时

        /**
         * Only the value 3 is treated as Wi-Fi, by isWifi.
         */
        private int connectType; // 连接类型

        private long processCost; // 处理耗时

        /**
         * Both timestamps stay 0 until set; hasResponse reads the second one.
         */
        private long sentRequestAtMillis; // 请求发出时间
        private long receivedResponseAtMillis; // 收到响应时间

        /**
         * Nothing in this build marks a response to have its body left unread, so bodies are kept.
         */
        private boolean skipBody;

        public HttpResponseLog setSentRequestAtMillis(long sentRequestAtMillis) {
            this.sentRequestAtMillis = sentRequestAtMillis;
            return this;
        }

        public HttpResponseLog setReceivedResponseAtMillis(long receivedResponseAtMillis) {
            this.receivedResponseAtMillis = receivedResponseAtMillis;
            return this;
        }

        /**
         * When the request was sent (0 before any response arrived).
         */
        public long getStartTime() {
            return sentRequestAtMillis;
        }

        /**
         * True once a response arrived: its time was recorded or it carried an HTTP code.
         */
        public boolean hasResponse() {
            // A call that failed before any reply leaves both at 0 and yields false; a recorded
            // 404 yields true.
            return receivedResponseAtMillis > 0 || httpCode > 0;
        }

        public boolean isSkipBody() {
            return skipBody;
        }

        /**
         * The trace id the server sent back: the first response header whose name holds "trace"
         * (case ignored), or "" when there is none.
         */
        @NonNull
        public String getTraceId() {
            // Header names are lowercased before the match, so "X-Trace-Id" qualifies. Entries
            // with null values are skipped. Because headers is a HashMap, which of several
            // matching headers wins is not defined.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getKey().toLowerCase().contains("trace") && header.getValue() != null) {
                    return header.getValue();
                }
            }
            return "";
        }

        public HttpResponseLog setTransferCost(long transferCost) {
            this.transferCost = transferCost;
            return this;
        }

        public long getTransferCost() {
            return transferCost;
        }

        public HttpResponseLog setProcessCost(long processCost) {
            this.processCost = processCost;
            return this;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public long getContentLength() {
            return contentLength;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public HttpResponseLog setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public HttpResponseLog setHttpCode(int httpCode) {
            this.httpCode = httpCode;
            return this;
        }

        public HttpResponseLog setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public HttpResponseLog setBody(String body) {
            this.body = body;
            return this;
        }

        public void addHeader(String key, String value) {
            this.headers.put(key, value);
        }

        public boolean isWifi(){
            return connectType == 3;
        }

        /**
         * Rejects 0 (unset) and any value of 1000 or more.
         */
        public boolean isValidHttpCode(){
            return httpCode != 0 && httpCode < 1000;
        }

        /**
         * Only 2xx counts as success: 204 passes, 304 and 404 do not.
         */
        public boolean isSuccess(){
            return httpCode >= 200 && httpCode < 300;
        }

        public HttpResponseLog setConnectType(int connectType) {
            this.connectType = connectType;
            return this;
        }

        /**
         * Null until setBody is called.
         */
        @Nullable
        public String getBody() {
            return body;
        }

        /**
         * Costs, timestamps and skipBody are not included in this text.
         */
        @Override
        public String toString() {
            return "HttpResponseLog{" +
                "httpCode=" + httpCode +
                "connectType=" + connectType +
                ", headers=" + headers +
                ", contentType='" + contentType + '\'' +
                ", contentLength=" + contentLength +
                ", bodyString='" + body + '\'' +
                '}';
        }
    }

    /**
     * 请求耗时详情
     */
    public static class CostDetail {

        /**
         * Set only through the constructor, which has no setters. preHandleCost and handleRespCost
         * have no getters and appear only in toString.
         */
        long netCost; // 请求网络耗时
        long serverCost; // 服务端耗时
        long preHandleCost; // 请求前置处理耗时
        long netTransCost; // 网络传输耗时
        long handleRespCost; // 请求回包处理耗时

        public CostDetail(long netCost, long serverCost, long preHandleCost, long netTransCost, long handleRespCost) {
            this.netCost = netCost;
            this.serverCost = serverCost;
            this.preHandleCost = preHandleCost;
            this.netTransCost = netTransCost;
            this.handleRespCost = handleRespCost;
        }

        public long getNetCost() {
            return netCost;
        }

        public long getNetTransCost() {
            return netTransCost;
        }

        public long getServerCost() {
            return serverCost;
        }

        @Override
        public String toString() {
            return "CostDetail{" +
                "netCost=" + netCost +
                ", serverCost=" + serverCost +
                ", preHandleCost=" + preHandleCost +
                ", netTransCost=" + netTransCost +
                ", handleRespCost=" + handleRespCost +
                '}';
        }
    }
}
