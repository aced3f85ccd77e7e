/*
 * Holds the monitoring data for one HTTP call. Public timestamp fields cover each phase: call
 * start, DNS, connect, TLS, request and response headers and body, failures and callback. It also
 * keeps QUIC use, an error code, pass-through maps and the URL parts. Fields are read and written
 * directly, with no accessors. Each timestamp starts at 0 until set, while code and pquicErrorCode
 * start at -1. toString dumps every field under a snake_case key for logging.
 */
package xmg.mobilebase.fastweb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 每一次httpcall结束之后的监控数据结构
 */
public final class FastWebDetailModel {

    /**
     * Builds a single-line dump of the form FastWebDetailModel{call_start_ts=..., ...}. String
     * fields are wrapped in single quotes, so an empty host prints as host='' and a null one as
     * host='null'.
     */
    @NonNull
    @Override
    public String toString() {
        // StringBuffer synchronizes each append, but the resulting text is the same as with
        // StringBuilder.
        StringBuffer sb = new StringBuffer("FastWebDetailModel{");
        sb.append("call_start_ts=").append(callStartTs);
        sb.append(", dns_end_ts=").append(dnsEndTs);
        sb.append(", dns_start_ts=").append(dnsStartTs);
        sb.append(", request_body_end_ts=").append(requestBodyEndTs);
        sb.append(", request_body_start_ts=").append(requestBodyStartTs);
        sb.append(", request_headers_end_ts=").append(requestHeadersEndTs);
        sb.append(", request_headers_start_ts=").append(requestHeadersStartTs);
        sb.append(", response_body_end_ts=").append(responseBodyEndTs);
        sb.append(", response_body_start_ts=").append(responseBodyStartTs);
        sb.append(", response_headers_end_ts=").append(responseHeadersEndTs);
        sb.append(", response_headers_start_ts=").append(responseHeadersStartTs);
        sb.append(", secure_connect_end_ts=").append(secureConnectEndTs);
        sb.append(", secure_connect_start_ts=").append(secureConnectStartTs);
        sb.append(", connect_end_Ts=").append(connectEndTs);
        sb.append(", connect_start_ts=").append(connectStartTs);
        sb.append(", connect_fail_ts=").append(connectFailTs);
        sb.append(", request_fail_ts=").append(requestFailTs);
        sb.append(", response_fail_ts=").append(responseFailTs);
        sb.append(", callback_ts=").append(callbackTs);
        sb.append(", usequic=").append(useQuic);
        // The process_alive key carries processAliveTs, which is a timestamp, not a flag.
        sb.append(", process_alive=").append(processAliveTs);
        sb.append(", pquic_errorcode=").append(pquicErrorCode);
        // The two maps print through HashMap.toString, for example {k=v}, in hash order rather
        // than insertion order.
        sb.append(", pass_through_fileds=").append(passThroughFields);
        sb.append(", pass_through_values=").append(passThroughValues);
        sb.append(", code=").append(code);
        // errorMsg starts empty rather than null, so an unset message prints as error_msg=''.
        sb.append(", error_msg='").append(errorMsg).append('\'');
        sb.append(", has_dns_process=").append(hasDnsProcess);
        sb.append(", scheme='").append(scheme).append('\'');
        sb.append(", host='").append(host).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", is_valid_report=").append(isValidReport);
        sb.append(", is_backup_retry_request=").append(isBackupRetryRequest);
        // hasCallbackThisRequest prints through AtomicBoolean.toString as true or false.
        sb.append(", has_callback_this_request=").append(hasCallbackThisRequest);
        sb.append(", backup_retry_start_ts=").append(backupRetryStartTs);
        sb.append('}');
        return sb.toString();
    }

    //当前发起请求的时间点
    public long callStartTs = 0;

    // dns解析成功的时间点
    public long dnsEndTs = 0;
    // dns开始解析的时间点
    public long dnsStartTs = 0;

    //请求body发送成功接口的时间点
    public long requestBodyEndTs = 0;
    //请求body发送开始接口的时间点
    public long requestBodyStartTs = 0;

    //请求header发送完毕的时间点
    public long requestHeadersEndTs = 0;
    //请求header开始发送的时间点
    public long requestHeadersStartTs = 0;

    //response接收完毕的时间点
    public long responseBodyEndTs = 0;
    //response开始接收的时间点
    public long responseBodyStartTs = 0;

    //response headers接收完成的时间点
    public long responseHeadersEndTs = 0;
    //response headers 开始接收的时间点
    public long responseHeadersStartTs = 0;

    //tls 结束时间点
    public long secureConnectEndTs = 0;
    //tls 开始时间点
    public long secureConnectStartTs = 0;

    //连接建立完成的时间点
    public long connectEndTs = 0;

    //开始连接的时间点
    public long connectStartTs = 0;

    //连接失败的时间点
    public long connectFailTs = 0;

    //请求失败的时间点
    public long requestFailTs = 0;

    //接收失败的时间点
    public long responseFailTs = 0;

    //回调的时间点
    public long callbackTs = 0;

    //当前请求是否使用quic发起
    public boolean useQuic = false;

    //本次请求最新的进程存活时间点
    public long processAliveTs = 0;

    //本次请求失败的pquic error code，默认为-1
    public int pquicErrorCode = -1;

    //透传字段
    @NonNull
    public HashMap<String, String> passThroughFields = new HashMap<>();

    //透传值
    @NonNull
    public HashMap<String, Long> passThroughValues = new HashMap<>();

    //---------------------- 公共字段 --------------------------

    //本次请求的http_code，默认为-1
    public int code = -1;

    //本次请求失败时候携带的response error message
    @Nullable
    public String errorMsg = "";

    //本次监控过程是否存在dns过程
    public boolean hasDnsProcess = false;

    //请求类型， https或者http
    @Nullable
    public String scheme = "";

    /**
     * Like scheme and path, starts as an empty string but may be set to null, which toString
     * prints as 'null'.
     */
    @Nullable
    public String host = "";

    @Nullable
    public String path = "";

    //本次数据是否有上报意义
    public boolean isValidReport = false;

    //本次请求是否为备份重试请求
    public boolean isBackupRetryRequest = false;

    //本次请求监控模型是否已经回调给监控任务
    public AtomicBoolean hasCallbackThisRequest = new AtomicBoolean(false);

    //启动备份请求的时间戳
    public long backupRetryStartTs = 0;
}
