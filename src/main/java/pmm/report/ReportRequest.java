/*
 * Holds the state of one report across all its send attempts: the payload and caller identifiers
 * set at construction, plus fields MultiCloudRequestManager rewrites on each attempt (chosen host
 * and protocol, last response code, header text, retry count) and lists of hosts and protocols
 * already tried.
 */
package pmm.report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.config3.NetworkConfig;
import app.config3.StorageConfig;

public class ReportRequest {

    long requestId;
    Object data;
    /**
     * Incremented by scheduleRetry before each delayed resend; starts at 0.
     */
    int retryCount;
    String dataDesc;
    /**
     * Receives the caller's full url, while urlPath holds only its path, which buildUrl appends to
     * the chosen host.
     */
    String path;
    String urlPath;
    int requestType;

    /**
     * Last HTTP or mapped exception code, read by selectProtocol on the next attempt.
     */
    int responseCode;
    String requestInfo;
    /** 上报到存储桶配置 */
    @NonNull
    StorageConfig.BucketConfig hostInfo;
    /** 协议存储桶配置 */
    @Nullable
    List<NetworkConfig.DowngradeConfig> protocolList;

    String host;
    /**
     * Each picked host is added, so later retries choose another until none remain.
     */
    @NonNull
    List<String> requestedHostList = new ArrayList<>();
    @Nullable
    String protocol;
    @NonNull
    List<String> requestedProtocolList = new ArrayList<>();
    boolean isTiny;

    public ReportRequest(Object data, long requestId, String path, String urlPath, String dataDesc, @NonNull StorageConfig.BucketConfig hostInfo, @Nullable List<NetworkConfig.DowngradeConfig> protocolList, boolean isTiny) {
        this.data = data;
        this.requestId = requestId;
        this.path = path;
        this.urlPath = urlPath;
        this.retryCount = 0;
        this.dataDesc = dataDesc;
        this.hostInfo = hostInfo;
        this.protocolList = protocolList;
        this.isTiny = isTiny;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ReportRequest{");
        sb.append("requestType=").append(requestType);
        sb.append(", requestId=").append(requestId);
        sb.append(", retryCount=").append(retryCount);
        sb.append(", dataDesc='").append(dataDesc).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", urlPath='").append(urlPath).append('\'');
        sb.append(", responseCode=").append(responseCode);
        sb.append(", requestInfo='").append(requestInfo).append('\'');
        sb.append(", host='").append(host).append('\'');
        sb.append(", requestedHostList=").append(requestedHostList);
        sb.append(", protocol='").append(protocol).append('\'');
        sb.append(", requestedProtocolList=").append(requestedProtocolList);
        sb.append(", isTiny=").append(isTiny);
        sb.append('}');
        return sb.toString();
    }
}
