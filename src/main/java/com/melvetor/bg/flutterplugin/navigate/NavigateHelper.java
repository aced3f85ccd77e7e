/*
 * Posts an intent's data string as a NavigateEvent; null intents are ignored.
 */
package com.melvetor.bg.flutterplugin.navigate;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class NavigateHelper {
    public static void dispatchIntent(Intent intent) {
        if (intent != null) {
            EventBus.getDefault().post(new NavigateEvent(intent.getDataString()));
        }
    }
}
