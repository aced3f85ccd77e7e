/*
 * Answers a Flutter pay channel and subscribes itself to the default EventBus when it is built, so
 * it receives PayEvent posts on the main thread. A pending result field is checked when an event
 * arrives; in the shown code it is never assigned.
 */
package com.melvetor.bg.flutterplugin;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

import app.activity.ActivityStarter;

import com.melvetor.bg.pay.PayEvent;

public class PayChannelHandler implements MethodChannel.MethodCallHandler {
    private MethodChannel.Result pendingResult;
    private ActivityStarter activityStarter;

    public PayChannelHandler(ActivityStarter starterHolder) {
        this.activityStarter = starterHolder;
        // Registers in the constructor, so each instance made by register stays subscribed for as
        // long as the bus holds it.
        EventBus.getDefault().register(this);
    }

    public static void register(ActivityStarter starterHolder, BinaryMessenger messenger) {
        if (messenger == null) {
            return;
        }
        MethodChannel methodChannel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_pay");
        methodChannel.setMethodCallHandler(new PayChannelHandler(starterHolder));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Only "pay", matched case-insensitively, is answered, with notImplemented; other method
        // names get no reply.
        if ("pay".equalsIgnoreCase(methodCall.method)) {
            new HashMap<>();
            result.notImplemented();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PayEvent event) {
        if (pendingResult != null) {
            new HashMap<>();
            throw null;
        }
    }

}
