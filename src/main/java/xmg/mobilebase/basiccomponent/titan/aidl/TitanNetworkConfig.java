package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Network settings of the long link that TitanService.initConfig takes. Nothing on the Java side reads its fields, so none
 * cross the binder: the parcel carries the object's presence only.
 */
@Keep
public class TitanNetworkConfig implements Parcelable {

    public TitanNetworkConfig() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<TitanNetworkConfig> CREATOR = new Creator<TitanNetworkConfig>() {
        @Override
        public TitanNetworkConfig createFromParcel(Parcel in) {
            return new TitanNetworkConfig();
        }

        @Override
        public TitanNetworkConfig[] newArray(int size) {
            return new TitanNetworkConfig[size];
        }
    };
}
