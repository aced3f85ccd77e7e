package zaldetor;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.flutterplugin.BaseFlutterPlugin;
import com.melvetor.bg.flutterplugin.push.DartPushMessage;
import com.melvetor.bg.helper.push.TitanPushDispatcher;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;
import com.melvetor.bg.push.PushManager;
import com.melvetor.bg.push.PushTokenHelper;
import com.melvetor.bg.push.ResultCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.thread.ThreadUtil2;

import xmg.mobilebase.basiccomponent.titan.push.ITitanPushHandler;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

/**
 * flutter push 建联插件
 */
public class ZaldeTorPlugin extends BaseFlutterPlugin implements MethodChannel.MethodCallHandler {
    public static final int INITIAL_VALUE = 0;
    private MethodChannel channel;
    private ITitanPushHandler titanPushHandler;
    private ResultCallback<PushClickEntity> pushClickListener;
    private boolean initialized = false;

    /**
     * Null messages are dropped. Dart always receives a list, which is empty when there is nothing
     * to poll.
     */
    private List<Map<String, Object>> readCachedMessages() {
        List<TitanPushMessage> pushMessages = TitanPushDispatcher.getInstance().pollMessages(true);
        List<Map<String, Object>> result = new ArrayList<>();
        if (pushMessages == null) {
            return result;
        }

        for (TitanPushMessage message : pushMessages) {
            if (message != null) {
                result.add(new DartPushMessage(message).toMap());
            }
        }

        return result;
    }

    @Override
    public void onEngineAttached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean isRestore) {
        Log.d("ZaldeTorPlugin", "onAttachedToEngine:" + engineHash);
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.xunmeng.tms/flutter_push");
        channel.setMethodCallHandler(this);

        // The handler and listener are kept in fields because each method reference creates a new
        // object. Detach must pass these same instances to remove them.
        titanPushHandler = this::onTitanPush;
        TitanPushDispatcher.getInstance().addHandler(titanPushHandler);

        pushClickListener = this::handlePushClick;
        PushManager.addClickListener(pushClickListener);
    }

    @Override
    public void onEngineDetached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean isFinish) {
        Log.d("ZaldeTorPlugin", "onDetachedFromEngine:" + engineHash);
        TitanPushDispatcher.getInstance().removeHandler(titanPushHandler);
        titanPushHandler = null;

        PushManager.removeClickListener(pushClickListener);
        pushClickListener = null;

        // The channel is nulled last. Runnables already posted check it for null before using it.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * Only the engine that is currently active forwards the click. The other engines return
     * without navigating.
     */
    public void handlePushClick(PushClickEntity result) {
        if (result == null) {
            return;
        }

        if (!isCurrentEngine()) {
            Log.i("FlutterEngineManager_ZaldeTorPlugin", "handlePushClick not cur engine,ignore:" + engineHash);
            return;
        }

        Log.d("FlutterEngineManager_ZaldeTorPlugin", "handlePushClick cur engine:" + engineHash);
        Map<String, Object> params = new HashMap<>();
        params.put("jumpUrl", result.getJumpUrl());
        // The channel is read again inside the runnable because detach may have cleared it before
        // the runnable runs.
        ThreadUtil2.post(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    channel.invokeMethod("native_navigator", params, new MethodChannel.Result() {
                        @Override
                        public void success(@Nullable Object result) {
                            Log.d("ZaldeTorPlugin", "native_navigator result=%s", result);
                        }

                        @Override
                        public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                            Log.d("ZaldeTorPlugin", "native_navigator errorCode=%s,errorMessage=%s,errorDetails=%s", errorCode, errorMessage, errorDetails);
                        }

                        @Override
                        public void notImplemented() {
                            Log.d("ZaldeTorPlugin", "native_navigator notImplemented");
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false when the channel or message is missing, when this is not the current engine,
     * or before Dart has called init. Returns true as soon as the send is posted, whatever Dart
     * later answers.
     */
    @MainThread
    public boolean pushToDart(DartPushMessage message) {
        if (channel != null && message != null) {
            if (!isCurrentEngine()) {
                Log.i("FlutterEngineManager_ZaldeTorPlugin", "titanPushToDart not cur engine,ignore:" + engineHash);
                return false;
            }

            // initialized becomes true only when Dart sends init, so nothing is pushed before the
            // Dart side is listening.
            if (!initialized) {
                return false;
            }

            final String msgId = message.msgId;
            Log.d("FlutterEngineManager_ZaldeTorPlugin", "titanPushToDart start msgId=" + msgId + ",engine:" + engineHash);
            ThreadUtil2.post(new Runnable() {
                @Override
                public void run() {
                    if (channel != null) {
                        channel.invokeMethod("titanPush", message.toMap(), new MethodChannel.Result() {

                            @Override
                            public void success(@Nullable Object result) {
                                Log.d("ZaldeTorPlugin", "titanPushToDart msgId=%s,result=%s", msgId, result);
                            }

                            @Override
                            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                                Log.d("ZaldeTorPlugin", "titanPushToDart msgId=%s,errorCode=%s,errorMessage=%s,errorDetails=%s", msgId, errorCode, errorMessage, errorDetails);

                            }

                            @Override
                            public void notImplemented() {
                                Log.d("ZaldeTorPlugin", "titanPushToDart notImplemented,msgId=" + msgId);
                            }
                        });
                    }
                }
            });
            return true;
        } else {
            Log.i("ZaldeTorPlugin", "pushToDart methodChannel == null");
            return false;
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d("ZaldeTorPlugin", "onMethodCall method=" + call.method);
        // Unknown methods are answered with success(null), not notImplemented.
        if (TextUtils.equals(call.method, "init")) {
            initialized = true;
            result.success(null);
        } else if (TextUtils.equals(call.method, "readCacheMessage")) {
            result.success(readCachedMessages());
        } else if (TextUtils.equals(call.method, "reportToken")) {
            String scene = (String) call.argument("scene");
            String targetScene;
            // The scene is prefixed, so "login" binds as "flutter-login". An empty or missing
            // scene binds as "flutter".
            if (StringUtil.isEmpty(scene)) {
                targetScene = "flutter";
            } else {
                targetScene = "flutter-" + scene;
            }

            PushTokenHelper.getInstance().bindPushToken(targetScene);
            result.success("");
        } else {
            result.success(null);
        }
    }

    public boolean onTitanPush(TitanPushMessage titanPushMessage) {
        return pushToDart(new DartPushMessage(titanPushMessage));
    }
}
