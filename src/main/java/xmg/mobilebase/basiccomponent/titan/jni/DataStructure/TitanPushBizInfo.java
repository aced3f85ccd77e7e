package xmg.mobilebase.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A push the long link received, as TitanPushMessageFilter.onRecvNew hands it on. Nothing on the Java side reads its fields, so none
 * cross the binder: the parcel carries the object's presence only.
 */
@Keep
public class TitanPushBizInfo implements Parcelable {

    public TitanPushBizInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<TitanPushBizInfo> CREATOR = new Creator<TitanPushBizInfo>() {
        @Override
        public TitanPushBizInfo createFromParcel(Parcel in) {
            return new TitanPushBizInfo();
        }

        @Override
        public TitanPushBizInfo[] newArray(int size) {
            return new TitanPushBizInfo[size];
        }
    };
}
