/*
 * Delivers config events to the listener managers in every process of the app. sendEvent packs a
 * Parcelable consumer into a broadcast limited to this package. Each process that built an
 * EventDispatcher has registered a receiver for the same action, so it unpacks the consumer and
 * runs it against its own ListenerManager. dispatch instead runs a consumer directly in the
 * current process, with no broadcast.
 */
package xmg.mobilebase.arch.config.internal.dispatch;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import log.Logger;

import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.arch.foundation.function.Consumer;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class EventDispatcher {

    private final ListenerManager config;
    private final Application application;
    private final String action;

    public EventDispatcher(ListenerManager config, Application application) {
        this.config = config;
        this.application = application;
        // The package name plus ".remote_config" serves both as the intent action and as the
        // permission that broadcast senders must hold.
        this.action = application.getPackageName() + ".remote_config";
        registerReceiver();
    }

    public interface EventConsumer extends Consumer<ListenerManager>, Parcelable {
    }

    /**
     * Any exception while sending, for example a consumer that cannot be written, is swallowed and
     * the event is lost without notice.
     */
    public void sendEvent(EventConsumer consumer) {
        try {
            application.sendBroadcast(
                    new Intent().setAction(action).setPackage(application.getPackageName())
                            .putExtra("extra:event_consumer", consumer));
        } catch (Exception ignored) {
        }
    }

    public void dispatch(EventConsumer event) {
        event.accept(config);
    }

    class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // The extra is unparcelled through the consumer's CREATOR, so writeToParcel
                    // and the Parcel constructor must agree on field order.
                    EventConsumer consumer = intent.getParcelableExtra("extra:event_consumer");
                    if (consumer != null) {
                        dispatch(consumer);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Registration runs on a pool task, so broadcasts sent before that task finishes do not reach
     * this process. The null scheduler makes onReceive run on the main thread.
     */
    void registerReceiver() {
        ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#registerReceiver", new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                try {
                    application.registerReceiver(new EventReceiver(), intentFilter, action, null);
                } catch (Exception e) {
                    Logger.error("RemoteConfig.EventDispatcher", "registerReceiver exception", e);
                }
            }
        });
    }

}
