package xmg.mobilebase.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A multicast group of the long link, as TitanService.SetMulticastGroupList takes them. Nothing on the Java side reads its fields, so none
 * cross the binder: the parcel carries the object's presence only.
 */
@Keep
public class MulticastGroupInfo implements Parcelable {

    public MulticastGroupInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<MulticastGroupInfo> CREATOR = new Creator<MulticastGroupInfo>() {
        @Override
        public MulticastGroupInfo createFromParcel(Parcel in) {
            return new MulticastGroupInfo();
        }

        @Override
        public MulticastGroupInfo[] newArray(int size) {
            return new MulticastGroupInfo[size];
        }
    };
}
