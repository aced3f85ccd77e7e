package com.melvetor.bg.flutterplugin.navigate;

import android.content.Intent;

import bus.SubscriberBus;

public class NavigateHelper {
    /**
     * Null intents are ignored. An intent without data posts a null url.
     */
    public static void dispatchIntent(Intent intent) {
        if (intent != null) {
            SubscriberBus.getDefault().post(new NavigateEvent(intent.getDataString()));
        }
    }
}
