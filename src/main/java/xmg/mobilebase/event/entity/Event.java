/*
 * Holds one tracking event as a string key/value map, plus secure and fromNative flags and an
 * extras map, and makes it Parcelable so it can travel inside an Intent. writeToParcel and the
 * Parcel constructor must keep the same order: two flag bytes, then the event map, then extras.
 * toString prints only the two flags and five chosen keys of the event map; extras are never
 * printed.
 */
package xmg.mobilebase.event.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Event implements Parcelable {
    private Map<String, String> eventData = new HashMap<>(32);
    private boolean secure; // 是否是密埋消息
    private boolean fromNative; // 是否客端的埋点
    private Map<String, String> extras = new HashMap<>(); // 扩展信息

    public Event(Map<String, String> eventData, boolean secure, boolean fromNative, Map<String, String> extras) {
        this.eventData = eventData;
        this.secure = secure;
        this.fromNative = fromNative;
        this.extras = extras;
    }

    /**
     * Missing keys print as null. For example, a map holding only op=click gives {op=click,
     * log_id=null, page_sn=null, page_el_sn=null, sub_op=null}, and a null map gives null.
     */
    private String formatEventData(Map<String, String> eventData) {
        if (eventData == null) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("op=")
                .append(eventData.get("op"))
                .append(", log_id=").append(eventData.get("log_id"))
                .append(", page_sn=").append(eventData.get("page_sn"))
                .append(", page_el_sn=").append(eventData.get("page_el_sn"))
                .append(", sub_op=").append(eventData.get("sub_op"));

        sb.insert(0, "{");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Event{" +
                "secure=" + secure +
                ", fromNative=" + fromNative +
                ", eventData=" + formatEventData(eventData) +
                '}';
    }

    // region Parcelable

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each boolean goes out as one byte, 1 or 0, and is read back as true when nonzero.
        out.writeByte((byte) (this.secure ? 1 : 0));
        out.writeByte((byte) (this.fromNative ? 1 : 0));
        out.writeMap(this.eventData);
        out.writeMap(this.extras);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Field initializers run before this body, so readMap fills the 32-capacity eventData map.
     * extras gets its own new map because readMap fills a map rather than returning one.
     */
    protected Event(Parcel in) {
        this.secure = in.readByte() != 0;
        this.fromNative = in.readByte() != 0;
        this.extras = new HashMap<>();
        in.readMap(this.eventData, String.class.getClassLoader());
        in.readMap(this.extras, String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // endregion

    public Map<String, String> getEventData() {
        return eventData;
    }

    public boolean isSecure() {
        return secure;
    }
}
