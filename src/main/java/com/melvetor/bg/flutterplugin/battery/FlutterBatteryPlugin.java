/*
 * Pushes battery level and charging state from Android to Dart. Attaching to an activity registers
 * a BatteryReceiver for ACTION_BATTERY_CHANGED whose listener calls notifyBatteryChange. That
 * method sends a "batteryChange" call over the channel only while this plugin's engine is the
 * current one. The channel exists from engine attach to engine detach, and incoming Dart calls get
 * no reply. A charging update that reaches Dart also clears LocationReporter2.batteryReportModel.
 */
package com.melvetor.bg.flutterplugin.battery;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.melvetor.bg.flutterplugin.BaseFlutterPlugin;
import com.melvetor.bg.location.report.LocationReporter2;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.thread.ThreadUtil2;

public class FlutterBatteryPlugin extends BaseFlutterPlugin implements MethodChannel.MethodCallHandler, ActivityAware {

    private MethodChannel channel;

    public FlutterBatteryPlugin() {
    }

    /**
     * Updates are dropped when no channel exists or the engine is not current. The send is posted
     * through ThreadUtil2, and channel is checked again inside because a detach can null it before
     * the post runs. The map sends powerValue and chargeStatus.
     */
    @MainThread
    private void notifyBatteryChange(double powerValue, boolean isCharging) {
        if (channel == null) {
            Log.error("FlutterBatteryPlugin", "batteryChangeToDart methodChannel == null");
            return;
        }
        if (!isCurrentEngine()) {
            Log.debug("FlutterEngineManager_FlutterBatteryPlugin", "batteryChangeToDart not cur engine:" + engineHash);
            return;
        }
        Log.debug("FlutterEngineManager_FlutterBatteryPlugin", "batteryChangeToDart is cur engine:" + engineHash);
        ThreadUtil2.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod("batteryChange", new HashMap<String, Object>() {{
                        put("powerValue", powerValue);
                        put("chargeStatus", isCharging);
                    }});
                }
            }
        });
        // Reached only after both checks pass, so charging updates on a non-current engine leave
        // the model untouched.
        if (isCharging) {
            Log.info("FlutterBatteryPlugin", "isCharging clear model");
            LocationReporter2.batteryReportModel = null;
        }
    }

    private Activity activity;
    private BatteryReceiver batteryReceiver;
    public static final int DEFAULT_STATE = 0;


    @Override
    public void onEngineAttached(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding, boolean currentEngine) {
        Log.info("FlutterBatteryPlugin", "onAttachedToEngine:" + engineHash);
        // Each engine attach builds a new channel under the same name with this plugin as its
        // handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.xunmeng.tms/flutter_battery");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    }

    @Override
    public void onEngineDetached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean currentEngine) {
        Log.info("FlutterBatteryPlugin", "onDetachedFromEngine:" + engineHash);
        channel.setMethodCallHandler(null);
        // Once channel is null, later battery updates and any posted send that has not run yet
        // skip sending.
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {//主要用于注册电池变化广播接收器监听电量变化
        Log.info("FlutterBatteryPlugin", "onAttachedToActivity:" + engineHash);
        // The activity is stored so that onDetachedFromActivity unregisters the receiver from the
        // same activity it was registered on.
        activity = binding.getActivity();
        batteryReceiver = new BatteryReceiver();
        // The lambda runs on each battery broadcast and forwards the level and charging flag to
        // notifyBatteryChange.
        batteryReceiver.setListener((powerValue, isCharging) -> notifyBatteryChange(powerValue, isCharging));
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDetachedFromActivity() {//主要用于反注册电池变化广播接收器
        Log.info("FlutterBatteryPlugin", "onDetachedFromActivity:" + engineHash);
        activity.unregisterReceiver(batteryReceiver);
    }

    /**
     * Config-change detach and reattach unregister and re-register the receiver on the new activity.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

}
