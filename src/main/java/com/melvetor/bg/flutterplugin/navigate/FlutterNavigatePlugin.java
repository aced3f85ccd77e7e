/*
 * Forwards navigation URLs from native code to Flutter. NavigateHelper posts a NavigateEvent on
 * the default EventBus. The single plugin instance, which subscribes when it is built, then calls
 * navigateFlutterPage with the URL on the static channel. registerWith must run first, since
 * events that arrive while channel is null are dropped.
 */
package com.melvetor.bg.flutterplugin.navigate;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class FlutterNavigatePlugin implements MethodChannel.MethodCallHandler {

    private final ActivityStarter registrar;
    private static MethodChannel channel;
    private static FlutterNavigatePlugin instance;

    public FlutterNavigatePlugin(ActivityStarter registrar) {
        this.registrar = registrar;
        EventBus.getDefault().register(this);
    }

    /**
     * Any registrar passed after the first call is ignored; the instance keeps the one it was
     * built with.
     */
    public static FlutterNavigatePlugin getInstance(ActivityStarter registrar) {
        if (instance == null) {
            synchronized (FlutterNavigatePlugin.class) {
                if (instance == null) {
                    instance = new FlutterNavigatePlugin(registrar);
                }
            }
        }
        return instance;
    }

    public static void registerWith(ActivityStarter registrar, BinaryMessenger messenger) {
        if (messenger == null) {
            return;
        }
        // Each call replaces the static channel, while the handler stays the same instance.
        channel = new MethodChannel(
                messenger,
                "com.melvetor.bg/navigate");
        channel.setMethodCallHandler(getInstance(registrar));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // No calls from Flutter are handled on this channel
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigateEvent event) {
        if (channel != null) {
            // url is null when the intent carried no data.
            channel.invokeMethod("navigateFlutterPage", new HashMap<String, Object>(){{
                put("url", event.url);
            }});
        }
    }
}
