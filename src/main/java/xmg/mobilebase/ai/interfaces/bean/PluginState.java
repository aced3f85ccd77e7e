/*
 * Holds a plugin's state and version as two ints and carries them across Android Parcel
 * boundaries, where CREATOR rebuilds an instance through the Parcel constructor from the values
 * writeToParcel wrote.
 */
package xmg.mobilebase.ai.interfaces.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginState implements Parcelable {
    private int state;
    private int version;

    /**
     * Both fields default to 0.
     */
    public PluginState() {
        this(0, 0);
    }

    public PluginState(int state, int version) {
        this.state = state;
        this.version = version;
    }

    /**
     * Reads state then version, the same order writeToParcel writes them; changing either order
     * swaps the two values.
     */
    protected PluginState(Parcel in) {
        state = in.readInt();
        version = in.readInt();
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
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(state);
        parcel.writeInt(version);
    }

    @Override
    public String toString() {
        return "PluginState{" +
                "state=" + state +
                ", version=" + version +
                '}';
    }
}
