/*
 * Carries a plugin id, a create-or-destroy action and a hot-update flag between processes as a
 * Parcelable. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them (string, int, byte), because a Parcel stores no field names.
 */
package xmg.mobilebase.almighty.container;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class PluginStatus implements Parcelable {

    public static final Creator<PluginStatus> CREATOR = new Creator<PluginStatus>() {
        @Override
        public PluginStatus createFromParcel(Parcel in) {
            return new PluginStatus(in);
        }

        @Override
        public PluginStatus[] newArray(int size) {
            return new PluginStatus[size];
        }
    };
    private String pluginId;
    @NonNull
    private Action action;
    private boolean hotUpdate;

    protected PluginStatus(Parcel parcel) {
        pluginId = parcel.readString();
        // The action travels as its integer code, and Action.valueOf maps every code other than 0
        // to DESTROY, so an unknown code decodes quietly instead of throwing.
        action = Action.valueOf(parcel.readInt());
        hotUpdate = parcel.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pluginId);
        dest.writeInt(action.value);
        // The boolean is sent as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (hotUpdate ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PluginStatus{" + "id='" + pluginId + '\'' + ", action=" + action + ", hotUpdate=" + hotUpdate + '}';
    }

    public enum Action {
        CREATE(0),
        DESTROY(1);
        public final int value;

        Action(int value) {
            this.value = value;
        }

        public static Action valueOf(int value) {
            switch (value) {
                case 0: return CREATE;
                default: return DESTROY;
            }
        }
    }
}
