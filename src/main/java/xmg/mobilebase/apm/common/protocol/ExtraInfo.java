/*
 * Captures app, user, device and process details for an APM event, serialized by Gson under the
 * annotated names. The private constructor fills most fields at once from the application held by
 * ApmManager, from CommonInfo, from Build constants and from the diagnostics utilities. The
 * snapshot therefore reflects the state when the builder is created, not when the report is sent.
 * The builder then sets only eventTime, reportTime, eventType and category. liveTime and type are
 * never assigned in this class, so they keep their Java defaults.
 */
package xmg.mobilebase.apm.common.protocol;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import apm.info.CommonInfo;
import app.diagnostics2.DeviceInfoUtil;
import app.diagnostics2.NetUtils;
import xmg.mobilebase.apm.common.ApmManager;

@Keep
public class ExtraInfo {
    @SerializedName("id")
    private String id;
    @SerializedName("eventTime")
    private long eventTime;
    @SerializedName("reportTime")
    private long reportTime;

    @SerializedName("type")
    private String type;
    @SerializedName("liveTime")
    private long liveTime;

    @SerializedName("category")
    private int category;
    @SerializedName("eventType")
    private String eventType;

    @SerializedName("bundleId")
    private String bundleId;

    @SerializedName("uid")
    private String uid;

    @SerializedName("appVersion")
    private String appVersion;

    @SerializedName("buildNo")
    private String buildNo;

    @SerializedName("appId")
    private String appId;

    @SerializedName("channel")
    private String channel;


    @SerializedName("subType")
    private String subType;

    @SerializedName("internalNo")
    private String internalNo;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("osVer")
    private String osVer;

    @SerializedName("rom")
    private String rom;

    @SerializedName("platform")
    private String platform;

    @SerializedName("brand")
    private String brand;

    @SerializedName("manufacture")
    private String manufacture;

    @SerializedName("model")
    private String model;

    @SerializedName("freeMemory")
    private float freeMemory;

    @SerializedName("memorySize")
    private long memorySize;

    @SerializedName("freeStorageSize")
    private float freeStorageSize;

    @SerializedName("androidId")
    private String androidId;

    @SerializedName("cpuArch")
    private String cpuArch;

    @SerializedName("rootFlag")
    private boolean rootFlag;

    @SerializedName("ip")
    private String ip;

    @SerializedName("ua")
    private String ua;

    @SerializedName("processName")
    private String processName;

    @SerializedName("isForeground")
    private boolean isForeground;

    @SerializedName("debug")
    private boolean debug;

    /**
     * Requires ApmManager to already hold the application; a null context would throw a
     * NullPointerException at getPackageName.
     */
    private ExtraInfo() {
        Context context = ApmManager.getInstance().getApplication();
        CommonInfo commonInfo = CommonInfo.getInstance();
        String appVersion = commonInfo.getAppVersion();

        // A random UUID with its hyphens removed gives a 32-character hex id, so every instance
        // gets its own id even when all other fields match.
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.bundleId = context.getPackageName();
        this.channel = commonInfo.getAppStore();

        this.uid = commonInfo.getUserId();
        this.appVersion = appVersion;
        this.buildNo = commonInfo.getAppId();
        this.appId = commonInfo.getChannel();
        this.subType = commonInfo.getProcessName();
        this.internalNo = commonInfo.getInternalNo();

        this.deviceId = commonInfo.getDeviceId();
        // osVer is the user-visible release string and rom is the build display label, both read
        // from static Build fields.
        this.osVer = Build.VERSION.RELEASE;
        this.rom = Build.DISPLAY;
        this.platform = "ANDROID";
        this.brand = DeviceInfoUtil.getBrand();
        this.manufacture = Build.MANUFACTURER;
        this.model = Build.MODEL;
        // Free memory and free storage are sampled once here, so a long gap between create and
        // send leaves them stale.
        this.freeMemory = DeviceInfoUtil.getFreeMemory(context);
        this.memorySize = DeviceInfoUtil.getMemorySize(context);
        this.freeStorageSize = DeviceInfoUtil.getFreeStorageSize();
        this.androidId = commonInfo.getAndroidId();
        // Build.CPU_ABI reports only the primary ABI, not the full list a device supports.
        this.cpuArch = Build.CPU_ABI;
        this.rootFlag = commonInfo.hasCpuInfo();
        this.ip = NetUtils.getLocalIpAddress(false);
        this.ua = commonInfo.getUa();
        this.processName = DeviceInfoUtil.getProcessName(context);
        // The foreground flag is also fixed at construction, so it describes the app's state when
        // the builder was created.
        this.isForeground = DeviceInfoUtil.isForeground(context);
        this.debug = commonInfo.isDebug();
    }

    /**
     * create() runs the ExtraInfo constructor immediately, so all the device and app sampling
     * happens on that call; build returns the same instance the setters changed.
     */
    public static class ExtraInfoBuilder {
        private ExtraInfo extraInfo;

        private ExtraInfoBuilder() {
            extraInfo = new ExtraInfo();
        }

        public static ExtraInfoBuilder create() {
            return new ExtraInfoBuilder();
        }

        public ExtraInfo build() {
            return extraInfo;
        }

        public ExtraInfoBuilder setEventTime(long eventTime) {
            extraInfo.eventTime = eventTime;
            return this;
        }


        public ExtraInfoBuilder setReportTime(long reportTime) {
            extraInfo.reportTime = reportTime;
            return this;
        }

        public ExtraInfoBuilder setEventType(@NonNull String eventType) {
            extraInfo.eventType = eventType;
            return this;
        }

        public ExtraInfoBuilder setCategory(int category) {
            extraInfo.category = category;
            return this;
        }
    }
}
