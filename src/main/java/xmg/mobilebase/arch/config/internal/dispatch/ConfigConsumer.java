/*
 * Carries a set of changed config keys and, when accept is handed a ListenerManager, schedules
 * each listener registered for those keys with the key, a null previous value and the current
 * value. Each per-key listener runs on the BS main handler or as a BS pool task, chosen by the
 * boolean in its pair. Global listeners then get one onUpdated each on the pool. The keys survive
 * a parcel round trip, but the handler is fetched again on each construction.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import log.Logger;

import app.callback4.TripleListener;

import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadPool;

public class ConfigConsumer implements EventDispatcher.EventConsumer {

    private final Set<String> keys;
    private HandlerWrapper handler;

    /**
     * Rebuilds an instance through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<ConfigConsumer> CREATOR = new Creator<ConfigConsumer>() {
        @Override
        public ConfigConsumer createFromParcel(Parcel in) {
            return new ConfigConsumer(in);
        }

        @Override
        public ConfigConsumer[] newArray(int size) {
            return new ConfigConsumer[size];
        }
    };

    public ConfigConsumer(@NonNull Set<String> keys) {
        this.keys = keys;
        this.handler = ThreadPool.getInstance().getMainBizHandler(ThreadBiz.BS);
    }

    /**
     * A true flag goes to the main handler through postOnMain, and a false flag becomes a BS pool
     * task.
     */
    private void dispatchCallback(boolean isOnMain, Runnable runnable) {
        if(isOnMain) {
            postOnMain(runnable);
        } else {
            ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#configConsumerCallback", runnable);
        }
    }

    private void notifyChange(TripleListener listener, String key, String curVal) {
        Logger.debugf("Config.ConfigConsumer", "Config changes. key: %s, curVal: %s", key, curVal);
        // The previous value is always passed as null, so listeners only learn the key and its
        // current value.
        listener.onTriple(key, null, curVal);
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }

        // With null or empty keys nothing is dispatched, global listeners included.
        if (keys != null && keys.size() > 0) {
            Logger.info("Config.ConfigConsumer", "Config is changed, start to dispatch. size: " + keys.size());
            for (final String key : keys) {
                List<Pair<Boolean, TripleListener>> listeners = listenerManager.getListeners(key);
                for(final Pair pair : listeners){
                    dispatchCallback((Boolean) pair.first, new Runnable() {
                        @Override
                        public void run() {
                            // The value is read when the runnable runs, not when it is queued, so
                            // it reflects the config at run time.
                            notifyChange((TripleListener) pair.second, key, RemoteConfig.getInstance().getString(key, null));
                        }
                    });
                }
            }
            // Each global listener gets one onUpdated per accept, however many keys changed, and
            // null entries are skipped.
            for (final GlobalListener listener : listenerManager.getGlobalListeners()) {
                if (listener == null) {
                    continue;
                }

                dispatchCallback(false, new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdated();
                    }
                });
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many strings follow; for example, {"a","b"}
        // writes 2, "a", "b".
        dest.writeInt(keys.size());
        for (String str : keys) {
            dest.writeString(str);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    protected ConfigConsumer(Parcel in) {
        int size = in.readInt();
        Set<String> keys = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.keys = keys;
        // The handler is not written to the parcel, so it is looked up again here.
        this.handler = ThreadPool.getInstance().getMainBizHandler(ThreadBiz.BS);
    }

    private void postOnMain(Runnable runnable) {
        handler.post("RemoteConfig#configConsumerCallbackOnMain", runnable);
    }

}
