/*
 * Carries one crash's details between components as a Parcelable: type, title, user and device
 * ids, process category, a domestic flag, and the type-1 upload limit and last upload time. create
 * gathers these from CommonInfo, CrashInitData and the current process name.
 */
package xmg.mobilebase.apm.crash.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.diagnostics2.DeviceInfoUtil;
import crash.report.CrashUploadLimiter;
import apm.info.CommonInfo;

import xmg.mobilebase.apm.common.ApmManager;

public class CrashIntent implements Parcelable {

    String type;
    String title;
    String userId;
    String deviceId;
    String processType;
    int flag;
    int limit;
    long lastUploadTime;

    public CrashIntent(String type, String title, String userId,
                       String deviceId, String processType,
                       boolean domestic, int limit, long lastUploadTime) {
        // The boolean is kept as 1 or 0, so it travels as an int in the parcel.
        this.flag = domestic?1:0;
        this.limit = limit;
        this.lastUploadTime = lastUploadTime;
        this.type = type;
        this.title = title;
        this.userId = userId;
        this.deviceId = deviceId;
        this.processType = processType;
    }

    public static CrashIntent create(String type, String title) {
        CommonInfo api = CommonInfo.getInstance();
        CrashInitData initData = CrashInitData.getInstance();
        String processName = DeviceInfoUtil.getProcessName(ApmManager.getInstance().getApplication());
        // Reduces the process name to a category string through CrashUploadLimiter.
        String processType = CrashUploadLimiter.classifyProcess(processName);
        // The type-1 limit and last time are used whatever type is passed, and they require
        // CrashInitData.setConfig to have run.
        return new CrashIntent(type, title,
                api.getUserId(), api.getDeviceId(), processType, api.isDomestic(),
                initData.getLimit(1), initData.getLastTime(1));
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the read order in the Parcel constructor; reordering one
        // side shifts every field after it.
        dest.writeInt(this.flag);
        dest.writeInt(this.limit);
        dest.writeLong(this.lastUploadTime);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.userId);
        dest.writeString(this.deviceId);
        dest.writeString(this.processType);
    }

    public static final Creator<CrashIntent> CREATOR = new Creator<CrashIntent>() {
        @Override
        public CrashIntent createFromParcel(Parcel in) {
            return new CrashIntent(in);
        }

        @Override
        public CrashIntent[] newArray(int size) {
            return new CrashIntent[size];
        }
    };

    protected CrashIntent(Parcel in) {
        this.flag = in.readInt();
        this.limit = in.readInt();
        this.lastUploadTime = in.readLong();
        this.type = in.readString();
        this.title = in.readString();
        this.userId = in.readString();
        this.deviceId = in.readString();
        this.processType = in.readString();
    }

    public int getLimit() {
        return limit;
    }

    public String getType() {
        return type;
    }

    public long getLastUploadTime(){
        return lastUploadTime;
    }
}
