package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Downgrade settings of the long link that TitanService.initConfig/SetDowngradeConfig take. Nothing on the Java side reads its fields, so none
 * cross the binder: the parcel carries the object's presence only.
 */
@Keep
public class TitanDowngradeConfig implements Parcelable {

    public TitanDowngradeConfig() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<TitanDowngradeConfig> CREATOR = new Creator<TitanDowngradeConfig>() {
        @Override
        public TitanDowngradeConfig createFromParcel(Parcel in) {
            return new TitanDowngradeConfig();
        }

        @Override
        public TitanDowngradeConfig[] newArray(int size) {
            return new TitanDowngradeConfig[size];
        }
    };
}
