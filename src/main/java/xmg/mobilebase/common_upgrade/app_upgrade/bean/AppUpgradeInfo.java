/*
 * Describes one app upgrade offer as parsed by Gson from the server's JSON, extending the base
 * upgrade record that supplies md5, size, url, version, buildNo and serverTime. The string
 * constants are the values that upgrade_type and silence are compared against, and the two helper
 * methods read those fields to tell whether the upgrade is manual and whether it may run silently.
 */
package xmg.mobilebase.common_upgrade.app_upgrade.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import xmg.mobilebase.common_upgrade.upgrade.bean.BaseUpgradeInfo;

public class AppUpgradeInfo extends BaseUpgradeInfo implements Serializable {
    // 升级类型：常规升级
    public static final String UPGRADE_TYPE_NORMAL = "Normal";

    // 升级类型：手动升级（pull）
    public static final String UPGRADE_TYPE_MANUAL = "Manual";

    // 升级类型：强制升级
    public static final String UPGRADE_TYPE_FORCE = "Force";

    // 静默升级：从不
    public static final String SILENCE_NEVER = "Never";

    // 静默升级：仅wifi环境
    public static final String SILENCE_WIFI = "Wifi";

    // 静默升级：永远
    public static final String SILENCE_ALWAYS = "Always";

    @SerializedName("app_id")
    public String appId;
    // 升级提示展示类型
    @SerializedName("show_type")
    public String showType;
    // 升级类型
    @SerializedName("upgrade_type")
    public String upgradeType;
    @SerializedName("title")
    public String title;
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("tips")
    public String tips;
    @SerializedName("ok_text")
    public String okText;
    // 升级提示间隔
    @SerializedName("alert_period")
    public long alertPeriod;
    // 静默升级类型
    @SerializedName("silence")
    public String silence = SILENCE_NEVER;
    // 升级子类型
    @SerializedName("sub_type")
    public String upgradeSubType;
    // 升级版本内部编号
    @SerializedName("internal_no")
    public long upgradeInternalNo;
    // 自定义属性
    @SerializedName("customProperties")
    public String customProperties;

    /**
     * 是否是手动升级
     *
     * @return 是否是手动升级
     */
    public boolean isManual() {
        // Case-insensitive: "manual" and "MANUAL" both count, while a null or any other
        // upgradeType gives false.
        return AppUpgradeInfo.UPGRADE_TYPE_MANUAL.equalsIgnoreCase(upgradeType);
    }

    /**
     * 是否支持静默升级
     *
     * @return 是否支持静默升级
     */
    public boolean isSilence() {
        // Any value other than Never, in any letter case, counts as silent. For example Wifi,
        // Always, an unknown string or null all give true, while "never" gives false.
        return !AppUpgradeInfo.SILENCE_NEVER.equalsIgnoreCase(silence);
    }

    @Override
    public String toString() {
        // The fields after customProperties come from the base upgrade record.
        return "AppUpgradeInfo{" + "appId='" + appId + '\'' + ", showType='" + showType + '\'' + ", upgradeType='" + upgradeType + '\'' + ", title='" + title + '\'' + ", subtitle='" + subtitle + '\'' + ", tips='" + tips + '\'' + ", okText='" + okText + '\'' + ", alertPeriod=" + alertPeriod + ", silence='" + silence + '\'' + ", upgradeSubType='" + upgradeSubType + '\'' + ", upgradeInternalNo=" + upgradeInternalNo + ", customProperties='" + customProperties + '\'' + ", md5='" + md5 + '\'' + ", size=" + size + ", url='" + url + '\'' + ", version='" + version + '\'' + ", buildNo=" + buildNo + ", serverTime=" + serverTime + '}';
    }
}
