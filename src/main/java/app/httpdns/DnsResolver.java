package app.httpdns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import httpdns.HttpDnsPack;

public interface DnsResolver {

    /**
     * 从 DNS 服务器获取域名的 ip信息
     * @param domain 请求域名
     * @param ipv6 ipv4=0, ipv6=1
     * @param timeout 超时时间
     */
    @Nullable
    HttpDnsPack resolve(@NonNull String domain, int ipv6, long timeout);

}
