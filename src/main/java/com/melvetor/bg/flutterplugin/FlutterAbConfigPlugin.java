/*
 * Serves remote-config and AB lookups to Dart over one method channel per engine and pushes
 * config-change notices back. register builds the channel, stores it under the engine's hashCode
 * and adds the singleton to a ListenerRegistry. onBegin and onEnd, called with that same hash, add
 * and remove a per-engine GlobalListener on RemoteConfig, and onBegin only works after register
 * has stored a channel for that hash. getBizGrayValue runs the other way: it asks Dart on the
 * current engine for a gray flag. All of this shares one singleton and the static channel and
 * listener maps.
 */
package com.melvetor.bg.flutterplugin;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import listener.ListenerRegistry;
import listener.TimeListener;
import app.thread.ThreadUtil2;
import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;

public class FlutterAbConfigPlugin implements MethodChannel.MethodCallHandler, TimeListener {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile FlutterAbConfigPlugin instance;
    GlobalListener globalListener;
    /**
     * Key is the engine's int hashCode widened to long, the same value BaseFlutterPlugin stores in
     * engineHash. onBegin and onEnd must receive it in that form.
     */
    private static HashMap<Long, MethodChannel> channels = new HashMap<>();
    /**
     * Remote-config listener of each engine, keyed the same way as channels.
     */
    private static HashMap<Long, GlobalListener> listeners = new HashMap<>();

    public static FlutterAbConfigPlugin getInstance() {
        if (instance == null) {
            synchronized (FlutterAbConfigPlugin.class) {
                if (instance == null) {
                    instance = new FlutterAbConfigPlugin();
                }
            }
        }
        return instance;
    }

    public static void register(FlutterEngine flutterEngine, ListenerRegistry registry) {
        // If any part of the engine is missing, nothing is created and the listener is not
        // registered.
        if (flutterEngine == null || flutterEngine.getDartExecutor() == null || flutterEngine.getDartExecutor().getBinaryMessenger() == null) {
            return;
        }

        FlutterAbConfigPlugin plugin = getInstance();

        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.xunmeng.tms/flutter_ab_config");
        // Every engine's channel shares this one handler, so onMethodCall answers all engines from
        // the same process-wide RemoteConfigApi.
        methodChannel.setMethodCallHandler(getInstance());
        // Registering the same engine again replaces its map entry with the new channel.
        channels.put((long) flutterEngine.hashCode(), methodChannel);

        registry.addListener(plugin);

    }

    @Override
    public void onBegin(long engineHash) {
        // Without a channel stored by register for this hash, no listener is attached.
        MethodChannel mMethodChannel = channels.get(engineHash);
        if (mMethodChannel == null) {
            Log.error("FlutterAbConfigPlugin", "onAttach,method channel null:" + engineHash);
            return;
        }
        // Each engine's listener is kept in listeners under its engineHash, and onEnd removes
        // that engine's listener. globalListener holds the one created last.
        globalListener = new GlobalListener() {
            @Override
            public void onUpdated() {
                super.onUpdated();
                // Dart is notified later through ThreadUtil2.post instead of on the RemoteConfig
                // callback's own thread.
                ThreadUtil2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMethodChannel != null) {
                            mMethodChannel.invokeMethod("onABChanged", null);
                        }
                    }
                });
                Log.info("FlutterAbConfigPlugin", "GlobalConfigUpdate onABChanged");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                // A failed update is still reported to Dart, but as onConfigChanged, not
                // onABChanged.
                ThreadUtil2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMethodChannel != null) {
                            mMethodChannel.invokeMethod("onConfigChanged", null);
                        }
                    }
                });
                Log.info("FlutterAbConfigPlugin", "GlobalConfigUpdate onConfigChanged");
            }

            @Override
            public void onEvent(int type, String ver) {
                super.onEvent(type, ver);
                // Only type 3 notifies Dart; every other type is logged only.
                if (type == 3) {
                    ThreadUtil2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMethodChannel != null) {
                                mMethodChannel.invokeMethod("onABChanged", null);
                            }
                        }
                    });
                }
                Log.info("FlutterAbConfigPlugin", "GlobalConfigUpdate onVerChanged type=%s,ver=%s", type, ver);
            }
        };
        // put returns any listener already held for this engine, and removing it means a repeated
        // onBegin leaves only one listener per engine on RemoteConfig.
        GlobalListener previous = listeners.put(engineHash, globalListener);
        if (previous != null) {
            RemoteConfig.getInstance().removeGlobalListener(previous);
        }
        RemoteConfig.getInstance().addGlobalListener(globalListener);
    }

    @Override
    public void onEnd(long engineHash) {
        // Unknown hashes do nothing; after this, the engine needs register again before it is
        // served.
        MethodChannel mMethodChannel = channels.remove(engineHash);
        if (mMethodChannel != null) {
            mMethodChannel.setMethodCallHandler(null);
        }
        GlobalListener listener = listeners.remove(engineHash);
        if (listener != null) {
            RemoteConfig.getInstance().removeGlobalListener(listener);
        }
    }

    public interface GrayResultCallback {
        void onResult(boolean isGray);
    }

    /**
     * 获取指定灰度开关值
     *
     * @param grayName 开关名
     * @param callback 回调
     */
    public void getBizGrayValue(String grayName, GrayResultCallback callback) {
        FlutterEngineManager manager = FlutterEngineManager.getInstance();
        // Only the engine FlutterEngineManager reports as current is asked. If it has no channel,
        // the callback gets false.
        long curEngineHash = manager.getCurEngineHash();
        MethodChannel mMethodChannel = channels.get(curEngineHash);
        Log.debug("FlutterEngineManager_FlutterAbConfigPlugin", "getBizGrayValue for engine:" + curEngineHash);
        // A null or empty grayName answers false without a round trip to Dart.
        if (mMethodChannel != null && !TextUtils.isEmpty(grayName)) {
            try {
                mMethodChannel.invokeMethod("getBizGrayValue", grayName, new MethodChannel.Result() {
                    @Override
                    public void success(@Nullable Object result) {
                        // Anything other than a Boolean counts as false; for example a Dart reply
                        // of the string "true" gives false.
                        if (result == null || !(result instanceof Boolean)) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            Log.error("FlutterAbConfigPlugin", "getBizGrayValue result not boolean:" + (result != null ? result.toString() : "null"));
                            return;
                        }
                        Log.error("FlutterAbConfigPlugin", "getBizGrayValue result " + result);
                        if (callback != null) {
                            callback.onResult((Boolean) result);
                        }
                    }

                    @Override
                    public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                        Log.error("FlutterAbConfigPlugin", "getBizGrayValue error %s", errorCode);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void notImplemented() {
                        Log.error("FlutterAbConfigPlugin", "getBizGrayValue notImplemented");
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                });
            } catch (Throwable e) {
                Log.error("FlutterAbConfigPlugin", "getBizGrayValue exception:" + e.toString());
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } else {
            Log.debug("FlutterAbConfigPlugin", "method null or key null");
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Returns true once it has answered; these two commands ignore all arguments and run before
     * the key checks.
     */
    boolean handleConfigCommand(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("clear".equalsIgnoreCase(call.method)) {
            ModuleApi.getApi(RemoteConfigApi.class).clear();
            result.success(true);
            return true;
        } else if ("forceUpdate".equalsIgnoreCase(call.method)) {
            ModuleApi.getApi(RemoteConfigApi.class).explicitUpdate();
            result.success(true);
            return true;
        }
        return false;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (handleConfigCommand(call, result)) {
            return;
        }
        String key = call.argument("key");
        Object defValue = call.argument("defValue");

        // With no key and no keyMap, defValue is echoed back unchanged for any method name.
        if (call.argument("keyMap") == null && TextUtils.isEmpty(key)) {
            result.success(defValue);
            return;
        }
        Log.debug("FlutterAbConfigPlugin", "ab_config: arguments = " + call.arguments);

        RemoteConfigApi remoteConfig = ModuleApi.getApi(RemoteConfigApi.class);
        if (remoteConfig == null) {
            result.success(defValue);
            return;
        }
        if ("isFlowControl".equalsIgnoreCase(call.method)) {
            // A defValue of the wrong type falls back to the type default. For example, getInt
            // with defValue 2.5 asks with 0, and so does a Long defValue.
            result.success(remoteConfig.isFlowControl(key, defValue instanceof Boolean ? (boolean) defValue : false));
        } else if ("getString".equalsIgnoreCase(call.method)) {
            result.success(remoteConfig.get(key, defValue instanceof String ? (String) defValue : ""));
        } else if ("getInt".equalsIgnoreCase(call.method)) {
            result.success(remoteConfig.getInt(key, defValue instanceof Integer ? (int) defValue : 0));
        } else if ("getBoolean".equalsIgnoreCase(call.method)) {
            result.success(remoteConfig.getBoolean(key, defValue instanceof Boolean ? (boolean) defValue : false));
        } else if ("getDouble".equalsIgnoreCase(call.method)) {
            result.success(remoteConfig.getDouble(key, defValue instanceof Double ? (double) defValue : 0.0));
        } else if ("batchIsFlowControl".equalsIgnoreCase(call.method)) {
            HashMap<String, Boolean> map = new HashMap<>();
            if (call.argument("keyMap") instanceof Map) {
                // Each entry's value is that key's default, and the reply maps each key to its
                // isFlowControl result. A keyMap that is not a Map gives an empty map.
                Map<String, Boolean> kvMap = (Map<String, Boolean>) call.argument("keyMap");
                if (kvMap != null) {
                    for (Map.Entry<String, Boolean> entry : kvMap.entrySet()) {
                        map.put(entry.getKey(), remoteConfig.isFlowControl(entry.getKey(), entry.getValue()));
                    }
                }
            }
            result.success(map);
        } else {
            // Unknown methods get a null success, not notImplemented.
            result.success(null);
        }
    }
}
