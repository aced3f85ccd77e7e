// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the empty result of a
// task that answers nothing.
package cc.suitalk.ipcinvoker.type;

import android.os.Parcel;
import android.os.Parcelable;

public final class IPCVoid implements Parcelable {

    public static final IPCVoid INSTANCE = new IPCVoid();

    private IPCVoid() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<IPCVoid> CREATOR = new Creator<IPCVoid>() {
        @Override
        public IPCVoid createFromParcel(Parcel in) {
            return INSTANCE;
        }

        @Override
        public IPCVoid[] newArray(int size) {
            return new IPCVoid[size];
        }
    };
}
