/*
 * Parcelable event that carries three strings between processes: an action, a listener id and a
 * data payload, read back through getters. The write and read order must stay action, listenerId,
 * data; reordering one side alone swaps the values on arrival.
 */
package xmg.mobilebase.almighty.eventbus.event;

import android.os.Parcel;
import android.os.Parcelable;

public class AlmightyEvent implements Parcelable {

    public static final Creator<AlmightyEvent> CREATOR = new Creator<AlmightyEvent>() {
        @Override
        public AlmightyEvent createFromParcel(Parcel in) {
            return new AlmightyEvent(in);
        }

        @Override
        public AlmightyEvent[] newArray(int size) {
            return new AlmightyEvent[size];
        }
    };
    private String action;
    private String listenerId;
    private String data;

    /**
     * No public constructor is declared, so instances come from CREATOR when unparcelling or from
     * subclasses.
     */
    protected AlmightyEvent(Parcel in) {
        action = in.readString();
        listenerId = in.readString();
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(listenerId);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public String getListenerId() {
        return listenerId;
    }

    @Override
    public String toString() {
        // Fields are concatenated as they are, so a null field prints as the text null.
        return "AlmightyEvent{" + "action='" + action + '\'' + ", listenerId='" + listenerId + '\'' + ", data='" + data
                + '\'' + '}';
    }
}
