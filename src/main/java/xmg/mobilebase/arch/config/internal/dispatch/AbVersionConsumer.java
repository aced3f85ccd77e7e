/*
 * Reports an AB version and its update time to every range listener. Both longs are parcelled in a
 * fixed order. accept calls onRange directly on the calling thread, one listener after another,
 * without posting to another thread.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;

import app.callback4.RangeListener;

import xmg.mobilebase.arch.config.internal.ListenerManager;

public class AbVersionConsumer implements EventDispatcher.EventConsumer {

    private long version;
    private long updateTime;

    public static final Creator<AbVersionConsumer> CREATOR = new Creator<AbVersionConsumer>() {
        @Override
        public AbVersionConsumer createFromParcel(Parcel in) {
            return new AbVersionConsumer(in);
        }

        @Override
        public AbVersionConsumer[] newArray(int size) {
            return new AbVersionConsumer[size];
        }
    };

    public AbVersionConsumer(long version, long updateTime) {
        this.version = version;
        this.updateTime = updateTime;
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }

        // Every listener receives the same version and updateTime, in the order the manager
        // returns them.
        for (RangeListener listener : listenerManager.getRangeListeners()) {
            listener.onRange(version, updateTime);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(version);
        dest.writeLong(updateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads version before updateTime, the order writeToParcel writes them; swapping either side
     * would exchange the two values.
     */
    protected AbVersionConsumer(Parcel in) {
        this.version = in.readLong();
        this.updateTime = in.readLong();
    }

}
