/*
 * Reports the outcome of a config update check to pair callbacks. The whole stats map is parcelled
 * as a count followed by alternating keys and values. accept reads only two entries, the check
 * flag and the update result, and passes them on the calling thread to each callback that is not
 * null.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import app.callback4.PairCallback;

import xmg.mobilebase.arch.config.internal.ListenerManager;

public class ConfigStatConsumer implements EventDispatcher.EventConsumer {

    private final Map<String, String> stats;

    public ConfigStatConsumer(Map<String, String> stats) {
        this.stats = stats;
    }

    public static final Creator<ConfigStatConsumer> CREATOR = new Creator<ConfigStatConsumer>() {
        @Override
        public ConfigStatConsumer createFromParcel(Parcel in) {
            return new ConfigStatConsumer(in);
        }

        @Override
        public ConfigStatConsumer[] newArray(int size) {
            return new ConfigStatConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager listenerManager) {
        for(PairCallback listener : listenerManager.getPairCallbacks()){
            if(listener != null) {
                // A missing entry yields null from the map, so callbacks get null for whichever of
                // the two keys is absent.
                listener.onPair(stats.get("key_check_update"), stats.get("key_update_result"));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stats.size());
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ConfigStatConsumer(Parcel in) {
        int size = in.readInt();
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the first readString is the key and the
            // second the value, matching writeToParcel.
            map.put(in.readString(), in.readString());
        }
        this.stats = map;
    }
}
