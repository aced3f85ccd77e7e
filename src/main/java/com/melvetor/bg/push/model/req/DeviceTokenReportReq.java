/*
 * Serializable request body that reports a device's push tokens together with app version,
 * notification permission, model, system version, platform and manufacturer. Each token is paired
 * with a vendor string in the nested DeviceTokensBean. @Keep keeps the class and its field names
 * intact under code shrinking.
 */
package com.melvetor.bg.push.model.req;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class DeviceTokenReportReq implements Serializable {

    private String appVersion;

    private boolean isNotifyEnabled;

    private String model;

    private String systemVersion;

    private String platform;

    private String manufacturer;

    /**
     * pid and pddId always hold the same value, because setPid writes both, and pddId has no
     * setter or getter of its own.
     */
    private String pid;

    private String pddId;

    private List<DeviceTokensBean> deviceTokens;

    /**
     * Setting pid also sets pddId, so both fields carry the same id; callers need only this one
     * setter.
     */
    public void setPid(String pid) {
        this.pid = pid;
        this.pddId = pid;
    }

    /**
     * Prints pid but not pddId, which always equals pid.
     */
    @Override
    public String toString() {
        return "DeviceTokenReportReq{" +
                "pid='" + pid + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", isNotifyEnabled=" + isNotifyEnabled +
                ", model='" + model + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", platform='" + platform + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", deviceTokens=" + deviceTokens +
                '}';
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public List<DeviceTokensBean> getDeviceTokens() {
        return this.deviceTokens;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public String getPid() {
        return this.pid;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getSystemVersion() {
        return this.systemVersion;
    }

    /**
     * The getter isIsNotifyEnabled and the setter setIsNotifyEnabled form a bean property named
     * isNotifyEnabled for tools that follow JavaBeans naming.
     */
    public boolean isIsNotifyEnabled() {
        return this.isNotifyEnabled;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceTokens(List<DeviceTokensBean> deviceTokens) {
        this.deviceTokens = deviceTokens;
    }

    public void setIsNotifyEnabled(boolean isNotifyEnabled) {
        this.isNotifyEnabled = isNotifyEnabled;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    /**
     * Static nested class, so entries can be created without a request instance, with one entry
     * per token and vendor.
     */
    public static class DeviceTokensBean implements Serializable{

        private String deviceToken;
        private String vendor;

        @Override
        public String toString() {
            return "DeviceTokensBean{" +
                    "vendor='" + vendor + '\'' +
                    ", deviceToken='" + deviceToken + '\'' +
                    '}';
        }

        public String getDeviceToken() {
            return this.deviceToken;
        }

        public String getVendor() {
            return this.vendor;
        }

        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }
    }
}
