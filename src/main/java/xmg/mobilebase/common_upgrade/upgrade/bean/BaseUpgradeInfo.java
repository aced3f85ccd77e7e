package xmg.mobilebase.common_upgrade.upgrade.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What every upgrade answer carries: the package's md5, size and url, its version and build
 * number, and the server time of the answer.
 */
public class BaseUpgradeInfo implements Serializable {
    @SerializedName("md5")
    public String md5;
    @SerializedName("size")
    public long size;
    @SerializedName("url")
    public String url;
    @SerializedName("version")
    public String version;
    @SerializedName("build_no")
    public long buildNo;
    @SerializedName("server_time")
    public long serverTime;
}
