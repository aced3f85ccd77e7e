package xmg.mobilebase.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A multicast message of the long link, as TitanMulticastMsgFilter hands it on. Nothing on the Java side reads its fields, so none
 * cross the binder: the parcel carries the object's presence only.
 */
@Keep
public class TitanMulticastMsg implements Parcelable {

    public TitanMulticastMsg() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<TitanMulticastMsg> CREATOR = new Creator<TitanMulticastMsg>() {
        @Override
        public TitanMulticastMsg createFromParcel(Parcel in) {
            return new TitanMulticastMsg();
        }

        @Override
        public TitanMulticastMsg[] newArray(int size) {
            return new TitanMulticastMsg[size];
        }
    };
}
