/*
 * Sends one typed event, a key string plus an int annotated as GlobalListener.Type, to every
 * global listener through onEvent. The calls run synchronously on the calling thread, and null
 * listeners are skipped.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;

import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.internal.ListenerManager;

public class VerConsumer implements EventDispatcher.EventConsumer {

    private String key;
    @GlobalListener.Type
    private int type;

    public VerConsumer(String key, @GlobalListener.Type int type) {
        this.key = key;
        this.type = type;
    }


    public static final Creator<VerConsumer> CREATOR = new Creator<VerConsumer>() {
        @Override
        public VerConsumer createFromParcel(Parcel in) {
            return new VerConsumer(in);
        }

        @Override
        public VerConsumer[] newArray(int size) {
            return new VerConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager listenerManager) {
        // A null manager or a null global listener list ends the call with no listener notified.
        if (listenerManager == null || listenerManager.getGlobalListeners() == null){
            return;
        }
        for(GlobalListener listener : listenerManager.getGlobalListeners()){
            if (listener == null) {
                continue;
            }
            listener.onEvent(type, key);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads key before type, the same order writeToParcel uses.
     */
    protected VerConsumer(Parcel in) {
        this.key = in.readString();
        this.type = in.readInt();
    }

}
