/*
 * Parcelable pair of integers, a state and a version, that can be sent through a Parcel. It has no
 * getters, so outside code sees the values only through toString.
 */
package xmg.mobilebase.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginState implements Parcelable {
    private int state;
    private int version;

    public PluginState() {
        // The default instance has both state and version set to 0.
        this(0,0);
    }

    public static final Creator<PluginState> CREATOR = new Creator<PluginState>() {
        @Override
        public PluginState createFromParcel(Parcel in) {
            return new PluginState(in);
        }

        @Override
        public PluginState[] newArray(int size) {
            return new PluginState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // State is written before version, and the Parcel constructor reads them in that order.
        // Changing only one side swaps the values.
        dest.writeInt(state);
        dest.writeInt(version);
    }

    public PluginState(int state, int version) {
        this.state = state;
        this.version = version;
    }

    protected PluginState(Parcel in) {
        state = in.readInt();
        version = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PluginState{" +
                "state=" + state +
                ", version=" + version +
                '}';
    }
}
