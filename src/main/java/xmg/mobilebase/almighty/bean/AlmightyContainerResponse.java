/*
 * Carries a container result code, an optional message and optional Parcelable data across a
 * Parcel. It writes and reads them in the same order: the code as its int value, then the message,
 * then the data.
 */
package xmg.mobilebase.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;
import xmg.mobilebase.almighty.container.ContainerCode;

public class AlmightyContainerResponse<T extends Parcelable> implements Parcelable {
    /**
     * Builds instances through the protected Parcel constructor.
     */
    public static final Creator<AlmightyContainerResponse> CREATOR = new Creator<AlmightyContainerResponse>() {
        @Override
        public AlmightyContainerResponse createFromParcel(Parcel in) {
            return new AlmightyContainerResponse(in);
        }

        @Override
        public AlmightyContainerResponse[] newArray(int size) {
            return new AlmightyContainerResponse[size];
        }
    };

    @NonNull
    protected final ContainerCode code;
    @Nullable
    protected final String msg;

    @Nullable
    protected T data;


    protected AlmightyContainerResponse(Parcel in) {
        this.code = ContainerCode.valueOf(in.readInt());
        this.msg = in.readString();
        try {
            // Data is read with the class loader of the runtime class; any failure is logged and
            // leaves data null instead of failing the whole response.
            this.data = in.readParcelable(getClass().getClassLoader());
        } catch (Exception e) {
            Logger.e("Almighty.AlmightyContainerResponse","readParcelable",e);
            this.data = null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match the constructor's reads, or the code, message and data are
        // read from the wrong positions.
        parcel.writeInt(code.getValue());
        parcel.writeString(msg);
        parcel.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "AlmightyContainerResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
