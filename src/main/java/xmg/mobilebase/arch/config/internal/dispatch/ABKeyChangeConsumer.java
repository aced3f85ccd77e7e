/*
 * Notifies the listeners registered for specific AB keys. accept asks the ListenerManager for each
 * key's list of flag/listener pairs and hands each pair's Boolean to the inherited dispatch as its
 * first argument, along with a task that calls onChanged. The key list is the only state and
 * crosses process boundaries in a parcel as a count followed by the strings.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import app.thread.ThreadDispatcher;

import java.util.ArrayList;
import java.util.List;

import app.callback4.AbChangeListener;

import xmg.mobilebase.arch.config.internal.ListenerManager;

public class ABKeyChangeConsumer extends ThreadDispatcher implements EventDispatcher.EventConsumer {

    private List<String> keys;

    public static final Creator<ABKeyChangeConsumer> CREATOR = new Creator<ABKeyChangeConsumer>() {
        @Override
        public ABKeyChangeConsumer createFromParcel(Parcel in) {
            return new ABKeyChangeConsumer(in);
        }

        @Override
        public ABKeyChangeConsumer[] newArray(int size) {
            return new ABKeyChangeConsumer[size];
        }
    };

    public ABKeyChangeConsumer(List<String> keys){
        this.keys = keys;
    }

    @Override
    public void accept(ListenerManager listenerManager) {

        if (listenerManager == null) {
            return;
        }
        // Keys are processed in list order, and a key listed twice fires its listeners twice; for
        // keys ["a", "a"] a listener on "a" gets two onChanged calls.
        if (!keys.isEmpty()) {
            for (String key : keys) {
                List<Pair<Boolean, AbChangeListener>> listeners = listenerManager.getAbListeners(key);
                for(final Pair pair : listeners){
                    dispatch((Boolean)pair.first, new Runnable() {
                        @Override
                        public void run() {
                            ((AbChangeListener)pair.second).onChanged();
                        }
                    },"RemoteConfig#ABKeyChangeConsumer");
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The size is written first so the Parcel constructor knows how many strings to read; both
        // sides must keep the same order.
        dest.writeInt(keys.size());
        for (String str : keys) {
            dest.writeString(str);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected ABKeyChangeConsumer(Parcel in) {
        int size = in.readInt();
        // Sized to the count just read, and keys come back in the order they were written.
        List<String> keys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
    }

}
