/*
 * Sets a static flag when the boot broadcast arrives and tells the scan manager the plugin has
 * detached; callers read and clear the flag through consumeBootReceived.
 */
package com.melvetor.bg.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.pdascan.PdaScanManager;

/**
 * 开机自启广播
 */
public class BootReceiver extends BroadcastReceiver {

    private static boolean bootReceived = false;

    /**
     * Read-and-reset, so a second call returns false until another broadcast sets the flag again.
     */
    public static boolean consumeBootReceived() {
        boolean ret = bootReceived;
        bootReceived = false;
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        bootReceived = true;
        Log.info("BootReceiver", "onReceive");
        PdaScanManager.getInstance().onPluginDetach();
    }

    static void markBootReceived() { bootReceived = true; }
}
