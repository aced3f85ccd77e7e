package xmg.mobilebase.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the long-link SDK's per-call detail record that the native link fills in and
 * hands across processes with a response. Without the native link no call carries one.
 */
public class TitanDetailModel implements Parcelable {
    public static final Creator<TitanDetailModel> CREATOR = new Creator<TitanDetailModel>() {
        @Override
        public TitanDetailModel createFromParcel(Parcel in) {
            return new TitanDetailModel();
        }

        @Override
        public TitanDetailModel[] newArray(int size) {
            return new TitanDetailModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
