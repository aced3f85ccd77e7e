/*
 * Carries one domain's lookup result: the device ip and sp, a nested IpInfo with ip, ttl and
 * priority, a local sp and the raw HTTP text. Both classes only hold public string fields and
 * format them in toString.
 */
package httpdns;

/**
 * 用于http请求的多域名解析
 */
public class HttpDnsPack {
    public String domain = "";
    public String deviceIp = ""; //"device_ip": "ip",
    public String deviceSp = "";//    "device_sp": "sp", ////ip对应的运营商
    /**
     * Stays null until assigned, so toString prints "dns=null"; once set, IpInfo's multi-line text
     * is spliced into the one-line summary.
     */
    public IpInfo dns = null;
    public String localhostSp = "";//返回的sp,设备自己的

    public String rawResult;//http 结果

    @Override
    public String toString() {
        return "HttpDnsPack{" +
                "domain='" + domain + '\'' +
                ", device_ip='" + deviceIp + '\'' +
                ", device_sp='" + deviceSp + '\'' +
                ", dns=" + dns +
                ", localhostSp='" + localhostSp + '\'' +
                ", rawResult='" + rawResult + '\'' +
                '}';
    }

    public static class IpInfo {
        public String ip = "";
        public String ttl = "";
        public String priority = "";

        @Override
        public String toString() {
            String bodyInfo = "IP class \n";
            bodyInfo += "ip:" + ip + "\n";
            bodyInfo += "ttl:" + ttl + "\n";
            bodyInfo += "priority:" + priority + "\n";
            return bodyInfo;
        }
    }


}
