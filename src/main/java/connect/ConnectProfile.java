/*
 * Mutable record of one connection: client and virtual IP, IP type, target host, proxy type,
 * foreground flag, code, region and an extra string map. The full constructor copies the given
 * map's entries into the object's own fresh HashMap. clone goes through that constructor, so a
 * clone gets a separate map holding the same entries.
 */
package connect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Summary of a connection.
 */
public class ConnectProfile implements Cloneable {

    public String clientIp;
    public String virtualIp;
    public String ipType;
    /**
     * target host
     */
    public String host;
    public String proxyType;
    public boolean foreground;
    public String code;
    /**
     * Extra information
     */
    @Nullable
    public Map<String, String> extInfo = new HashMap<>();

    /**
     * whether is in real conn
     */
    public boolean realConn = false;

    public String region = "";

    public ConnectProfile() {
    }

    /**
     * Does nothing for a null input, or when this object's own map has been set to null.
     */
    private void putExtInfo(@Nullable Map<String, String> info) {
        if (info != null && extInfo != null) {
            extInfo.putAll(info);
        }
    }

    @Override
    public String toString() {
        return "ConnectProfile{" +
                "cip='" + clientIp + '\'' +
                ", vip='" + virtualIp + '\'' +
                ", ipType='" + ipType + '\'' +
                ", host='" + host + '\'' +
                ", proxyType='" + proxyType + '\'' +
                ", foreground=" + foreground +
                ", code='" + code + '\'' +
                ", extInfo=" + extInfo +
                ", realConn=" + realConn +
                ", region='" + region + '\'' +
                '}';
    }

    /**
     * Region is assigned as given, so a null argument replaces the "" default with null.
     */
    public ConnectProfile(String cip, String vip, String ipType, String host, String proxy, boolean fg, String code, Map<String, String> extInfo, boolean realConn, String region) {
        this.clientIp = cip;
        this.virtualIp = vip;
        this.ipType = ipType;
        this.host = host;
        this.proxyType = proxy;
        this.foreground = fg;
        this.code = code;
        putExtInfo(extInfo);
        this.realConn = realConn;
        this.region = region;
    }

    @NonNull
    @Override
    public ConnectProfile clone() {
        // A source whose extInfo is null yields a clone with an empty, non-null map. String values
        // are shared between source and clone; map entries are copied one level deep.
        return new ConnectProfile(this.clientIp, this.virtualIp, this.ipType, this.host, this.proxyType, this.foreground, this.code, this.extInfo, this.realConn, this.region);
    }
}
