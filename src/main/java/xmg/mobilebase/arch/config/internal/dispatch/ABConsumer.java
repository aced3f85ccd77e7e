/*
 * Notifies every registered AB change listener and every global listener that AB data changed, and
 * carries no data of its own. accept posts each callback as its own task through the inherited
 * dispatch with a first argument of false, so listeners run as separate tasks and not inline in
 * the loop. Because there are no fields, an empty parcel is enough to rebuild it in another
 * process.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;

import app.thread.ThreadDispatcher;

import app.callback4.AbChangeListener;

import log.Logger;

import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.internal.ListenerManager;

public class ABConsumer extends ThreadDispatcher implements EventDispatcher.EventConsumer {

    /**
     * Builds a fresh instance without reading the parcel, which matches writeToParcel writing
     * nothing.
     */
    public static final Creator<ABConsumer> CREATOR = new Creator<ABConsumer>() {
        @Override
        public ABConsumer createFromParcel(Parcel in) {
            return new ABConsumer();
        }

        @Override
        public ABConsumer[] newArray(int size) {
            return new ABConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager listenerManager) {

        if (listenerManager == null) {
            return;
        }

        // Null entries are skipped here, so no task is created for them.
        for (final AbChangeListener listener : listenerManager.getAbChangeListeners()) {
            if (listener == null) {
                continue;
            }
            dispatch(false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger.debug("RemoteConfig.ABConsumer", "ABConsumer AbChangedListener");
                        listener.onChanged();
                    }
                }
            }, "RemoteConfig#ABConsumer");
        }

        // Global listeners get onUpdated, not onChanged, each in its own task with the same false
        // flag.
        for (final GlobalListener listener : listenerManager.getGlobalListeners()) {
            if (listener == null) {
                continue;
            }
            dispatch(false, new Runnable() {
                @Override
                public void run() {
                    listener.onUpdated();
                }
            }, "RemoteConfig#globalABConsumer");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
