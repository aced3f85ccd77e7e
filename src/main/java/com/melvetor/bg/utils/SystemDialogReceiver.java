/*
 * Listens for the system "close system dialogs" broadcast and passes its reason extra to
 * LocationReportLifecycle. On Android versions below 12 (API 31) registration always happens. From
 * API 31 on, it happens only when a remote flow-control flag is on. One receiver is created lazily
 * and reused, and unregister does not clear the field, so a later register registers the same
 * instance again.
 */
package com.melvetor.bg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.location.report.LocationReportLifecycle;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

public class SystemDialogReceiver {
    private static BroadcastReceiver receiver;
    private static boolean listenerEnabled;

    public SystemDialogReceiver() {
    }

    public static void register(Context context) {
        // Re-read on every register.
        listenerEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.listener_close_system_dialog", true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || listenerEnabled) {
            try {
                // The receiver is created once and kept in the static field across register and
                // unregister calls.
                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        final String reasonExtraKey = "reason";

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // A missing reason is logged as "null" but passed on unchanged.
                            if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                                String reason = intent.getStringExtra("reason");

                                Log.info(FlutterMainActivity.logTag, "receiver close system dialog,reason is:" + (reason != null ? reason : "null"));
                                LocationReportLifecycle.markRecentAppDialogShow(reason);
                            }

                        }
                    };
                }

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                // Any failure to register is caught below and only logged.
                context.registerReceiver(receiver, intentFilter);
            } catch (Throwable e) {
                Log.error(FlutterMainActivity.logTag, "register exception:" + e.toString());
            }

        }
    }

    public static void unregister(Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not currently
        // registered, for example on a second unregister; the catch logs it instead of crashing.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable e) {
                Log.error(FlutterMainActivity.logTag, "unRegister exception:" + e.toString());
            }

        }
    }
}
