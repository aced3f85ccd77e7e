/*
 * Holds one snapshot of a container download (state code, error code, progress and speed) as
 * public mutable fields, and sends it across processes as a Parcel. The Parcel constructor reads
 * two ints and then two floats in exactly the order writeToParcel writes them, so a new field must
 * be added at the same position in both methods.
 */
package xmg.mobilebase.almighty.service.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 容器下载状态
 */
public class ContainerDownloadStatus implements Parcelable {
    public int state;
    public int errorCode;
    public float progress;
    public float speed;

    protected ContainerDownloadStatus(Parcel in) {
        state = in.readInt();
        errorCode = in.readInt();
        progress = in.readFloat();
        speed = in.readFloat();
    }

    public ContainerDownloadStatus() {
    }

    public static final Creator<ContainerDownloadStatus> CREATOR = new Creator<ContainerDownloadStatus>() {
        @Override
        public ContainerDownloadStatus createFromParcel(Parcel in) {
            return new ContainerDownloadStatus(in);
        }

        @Override
        public ContainerDownloadStatus[] newArray(int size) {
            return new ContainerDownloadStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(errorCode);
        dest.writeFloat(progress);
        dest.writeFloat(speed);
    }
}
