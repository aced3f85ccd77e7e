/*
 * A plain public-field record of one connection check, passed to ConnectReporter.report. toString
 * renders every field and shows dnsResult under the short key "dr".
 */
package app.netmonitor;

/**
 * 连接上报数据实体
 */
public class ConnectReportEntity {
    // 类型
    public String type;
    // 数据来源
    public String source;
    // 域名
    public String host;
    // path
    public String path;
    // 原始url
    public String originUrl;
    public String vip;
    public String cip;
    // 域名解析记录
    public String dnsResult;
    // 连接结果
    public String result;

    @Override
    public String toString() {
        return "ConnectReportEntity{" +
            "type='" + type + "'"+
            "source='" + source + '\'' +
            ", host='" + host + '\'' +
            ", path='" + path + '\'' +
            ", originUrl='" + originUrl + '\'' +
            ", vip='" + vip + '\'' +
            ", cip='" + cip + '\'' +
            ", dr='" + dnsResult + '\'' +
            ", result='" + result + '\'' +
            '}';
    }
}
