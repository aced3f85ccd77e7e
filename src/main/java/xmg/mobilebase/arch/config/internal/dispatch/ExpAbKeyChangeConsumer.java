/*
 * Notifies listeners of experiment AB keys, in the same way as the per-key AB consumer but through
 * getExpKeyListeners. For every key, each flag/listener pair goes to the inherited dispatch with
 * its Boolean as the first argument and a task that calls onChanged. The key list is the only
 * state and is parcelled as its size followed by each string in order.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import app.thread.ThreadDispatcher;

import java.util.ArrayList;
import java.util.List;

import app.callback4.ExpAbChangeListener;

import xmg.mobilebase.arch.config.internal.ListenerManager;

public class ExpAbKeyChangeConsumer extends ThreadDispatcher implements EventDispatcher.EventConsumer {

    private List<String> keys;

    public static final Creator<ExpAbKeyChangeConsumer> CREATOR = new Creator<ExpAbKeyChangeConsumer>() {
        @Override
        public ExpAbKeyChangeConsumer createFromParcel(Parcel in) {
            return new ExpAbKeyChangeConsumer(in);
        }

        @Override
        public ExpAbKeyChangeConsumer[] newArray(int size) {
            return new ExpAbKeyChangeConsumer[size];
        }
    };

    public ExpAbKeyChangeConsumer(List<String> keys){
        this.keys = keys;

    }

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        // An empty list does nothing; a key that appears twice notifies its listeners twice, for
        // example ["x", "x"] gives each listener of "x" two calls.
        if (!keys.isEmpty()) {
            for (String key : keys) {
                List<Pair<Boolean, ExpAbChangeListener>> listeners = listenerManager.getExpKeyListeners(key);
                for(final Pair pair : listeners){
                    dispatch((Boolean)pair.first, new Runnable() {
                        @Override
                        public void run() {
                            ((ExpAbChangeListener)pair.second).onChanged();
                        }
                    },"RemoteConfig#ExpAbKeyChangeConsumer");
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count must come before the strings because the Parcel constructor reads exactly that
        // many back.
        dest.writeInt(keys.size());
        for (String str : keys) {
            dest.writeString(str);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected ExpAbKeyChangeConsumer(Parcel in) {
        int size = in.readInt();
        List<String> keys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
    }

}
