/*
 * Listens for wired headset plug broadcasts and reports to the listener whether a headset is
 * inserted, 1.2 seconds after each broadcast, on the handler given to register. register must run
 * before any broadcast arrives, since onReceive posts to the scheduler that register stores. The
 * volatile registered flag is set by register and unregister and is read when each delayed task
 * runs.
 */
package xmg.mobilebase.audioenginesdk.devicemgr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import log.Logger;

import xmg.mobilebase.threadpool.HandlerWrapper;

@SuppressLint("MissingPermission")
public class AudioDeviceEventReceiver extends BroadcastReceiver {
    private HeadsetPlugListener listener;
    private volatile boolean registered;
    private HandlerWrapper scheduler;

    public AudioDeviceEventReceiver(HeadsetPlugListener listener) {
        this.listener = listener;
        this.registered = false;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        Logger.t("audio_engine_DeviceMgr", "onReceive intent action = " + action);
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            scheduler.postDelayed(action, new Runnable() {
                @Override
                public void run() {
                    // The flag is checked when the task runs rather than when the broadcast
                    // arrives, so an unregister within the 1200 ms delay drops the pending
                    // dispatch.
                    if (registered) {
                        dispatchHeadsetState(intent);
                    }
                }
            }, 1200L);
        }
    }

    private void dispatchHeadsetState(Intent intent) {
        // A missing state extra reads as 0 and is reported as unplugged; only 1 counts as
        // inserted.
        int state = intent.getIntExtra("state", 0);
        if (listener != null) {
            listener.onHeadsetPlugChanged(state == 1);
        }
    }

    public int register(Context context, HandlerWrapper scheduler) {
        this.scheduler = scheduler;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(this, filter);
        registered = true;
        return 0;
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        registered = false;
    }

    public interface HeadsetPlugListener {
        public void onHeadsetPlugChanged(boolean inserted);
    }
}
