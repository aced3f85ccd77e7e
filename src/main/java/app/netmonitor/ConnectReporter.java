package app.netmonitor;

import androidx.annotation.NonNull;

/**
 * 连接上报配置
 */
public interface ConnectReporter {
    // 是否开启上报
    boolean isReportEnabled();

    // 上报连接数据
    void report(@NonNull ConnectReportEntity reportData);

    // 是否匹配hostList
    boolean matchHost(String host, String hostList);

    // 是否匹配pathList
    boolean matchPath(String path, String pathList);
}
