/*
 * Handles another boot-type broadcast the same way as BootReceiver: it sets that class's shared
 * flag through the package-private markBootReceived and notifies the scan manager.
 */
package com.melvetor.bg.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.pdascan.PdaScanManager;

public class MDMBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("MDMBootReceiver", "onReceiver");
        BootReceiver.markBootReceived();
        PdaScanManager.getInstance().onPluginDetach();
    }
}
