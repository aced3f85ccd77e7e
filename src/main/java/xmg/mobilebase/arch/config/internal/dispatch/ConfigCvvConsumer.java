/*
 * Carries one key and one value string across processes and hands them unchanged to pair
 * listeners; the two strings are its whole state and are parcelled key first, then value.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;

import app.callback4.PairListener;

import xmg.mobilebase.arch.config.internal.ListenerManager;

/**
 * Passes one key/value pair to every listener from getPairListeners. The calls run
 * synchronously on the calling thread.
 */
public class ConfigCvvConsumer implements EventDispatcher.EventConsumer {

    private String key;
    private String value;

    public ConfigCvvConsumer(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static final Creator<ConfigCvvConsumer> CREATOR = new Creator<ConfigCvvConsumer>() {
        @Override
        public ConfigCvvConsumer createFromParcel(Parcel in) {
            return new ConfigCvvConsumer(in);
        }

        @Override
        public ConfigCvvConsumer[] newArray(int size) {
            return new ConfigCvvConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        // Listeners are called in the order the manager returns them, and an exception thrown by
        // one listener stops the loop, so later listeners are not called.
        for (PairListener listener : listenerManager.getPairListeners()) {
            listener.onPair(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads key then value, mirroring writeToParcel; either string comes back null if null was
     * written.
     */
    protected ConfigCvvConsumer(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

}
