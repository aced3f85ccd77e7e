/*
 * Forwards lifecycle transitions of whatever owner it is added to into Flutter over a method
 * channel. ON_START invokes "onAppForeground" and ON_STOP invokes "onAppBackground", both without
 * arguments, while ON_PAUSE and ON_RESUME are only logged.
 */
package com.melvetor.bg.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class PddLifecycleObserver implements LifecycleObserver {

    MethodChannel methodChannel;

    public PddLifecycleObserver(BinaryMessenger messager) {
        // The channel name must match the one registered on the Dart side, or the invocations
        // reach no handler.
        methodChannel = new MethodChannel(messager, "com.xunmeng.tms/LifecycleObserver");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        methodChannel.invokeMethod("onAppForeground", null);
        Log.d("PddLifecycleObserver", "onStart called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        methodChannel.invokeMethod("onAppBackground", null);
        Log.d("PddLifecycleObserver", "onStop called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        Log.d("PddLifecycleObserver", "onPause called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        Log.d("PddLifecycleObserver", "onResume called");
    }
}
