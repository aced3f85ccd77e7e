/*
 * A named event carrying a Bundle payload that can be written to and rebuilt from an Android
 * Parcel. writeToParcel writes the name then the bundle, and the Parcel constructor reads them
 * back in that same order, which must stay matched.
 */
package xmg.mobilebase.basekit.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

    private String name;

    private Bundle data;

    public Event() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeBundle(data);
    }

    public Event(Parcel in) {
        this.name = in.readString();
        // Event's class loader is used to unmarshal any Parcelable values inside the bundle.
        this.data = in.readBundle(Event.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract to rebuild events and arrays of them.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public void setData(Bundle data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + name + '\'' +
                ", data=" + data +
                '}';
    }
}
