/*
 * Carries a cross-process request for a service: the name of the framework-side process and the
 * requested service id, sent as an Android Parcel. writeToParcel writes the two strings in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * Only the service id has a getter; the process name is otherwise seen only through toString.
 */
package xmg.mobilebase.almighty.service.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 跨进程获取服务的请求bean，包含Framework进程名称和服务ID
 */
public class IpcGetServiceBean implements Parcelable {
    /**
     * Framework所在端的进程名称
     */
    private String frameworkProcessName;
    /**
     * 请求的服务名称
     */
    private String serviceId;

    public static final Creator<IpcGetServiceBean> CREATOR = new Creator<IpcGetServiceBean>() {
        @Override
        public IpcGetServiceBean createFromParcel(Parcel in) {
            return new IpcGetServiceBean(in);
        }

        @Override
        public IpcGetServiceBean[] newArray(int size) {
            return new IpcGetServiceBean[size];
        }
    };

    public IpcGetServiceBean(){

    }

    public IpcGetServiceBean(String processName, String serviceName) {
        this.frameworkProcessName = processName;
        this.serviceId = serviceName;
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; swapping either side would swap
     * process name and service id on the receiving end.
     */
    protected IpcGetServiceBean(Parcel in) {
        this.frameworkProcessName = in.readString();
        this.serviceId = in.readString();
    }

    public String getServiceId() {
        return serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(frameworkProcessName);
        dest.writeString(serviceId);
    }

    @Override
    public String toString() {
        return "GetServiceBean{" +
                "frameworkProcessName='" + frameworkProcessName + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }
}
