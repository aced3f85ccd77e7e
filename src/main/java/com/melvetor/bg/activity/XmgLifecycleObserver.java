package com.melvetor.bg.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Forwards app start and stop to Flutter; pause and resume are only logged.
 */
public class XmgLifecycleObserver implements LifecycleObserver {
    MethodChannel channel;

    public XmgLifecycleObserver(BinaryMessenger binaryMessenger) {
        // The Dart side must listen on this exact channel name, or the calls go unanswered.
        channel = new MethodChannel(binaryMessenger, "com.bg.cpg/LifecycleObserver");
    }


    /**
     * Both stop and start send a null argument, so the Dart handler sees only the method name.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        channel.invokeMethod("onAppBackground", null);
        com.melvetor.bg.mbasic.logger.Log.d("XmgLifecycleObserver", "onStop called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        channel.invokeMethod("onAppForeground", null);
        com.melvetor.bg.mbasic.logger.Log.d("XmgLifecycleObserver", "onStart called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        com.melvetor.bg.mbasic.logger.Log.d("XmgLifecycleObserver", "onResume called");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        com.melvetor.bg.mbasic.logger.Log.d("XmgLifecycleObserver", "onPause called");

    }
}
