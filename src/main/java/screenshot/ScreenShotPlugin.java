/*
 * Bridges screenshot detection to Dart over a MethodChannel. Attaching to an engine creates the
 * channel and registers this plugin with ScreenShotListenManager, and detaching reverses both.
 * Attaching to an activity starts the manager listening, and detaching stops it. Detected paths go
 * to Dart as "notifyOnScreenShot" on the main thread, but only while isCurrentEngine() is true.
 * Dart's "enable_screenshot" call passes a boolean to the activity's setScreenshotAllowed.
 */
package screenshot;

import androidx.annotation.NonNull;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.flutterplugin.BaseFlutterPlugin;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.thread.ThreadUtil2;

public class ScreenShotPlugin extends BaseFlutterPlugin
        implements MethodChannel.MethodCallHandler, ActivityAware, ScreenShotListenManager.ScreenShotListener {

    /**
     * Non-null only between onEngineAttached and onEngineDetached, which is why every use checks
     * for null first.
     */
    private MethodChannel channel;
    /**
     * Held between onAttachedToActivity and onDetachedFromActivity, and needed for
     * "enable_screenshot".
     */
    private FlutterMainActivity activity;
    public static final int DEFAULT_VALUE = 0;
    private static final ScreenShotPlugin INSTANCE = new ScreenShotPlugin();

    @Override
    public void onScreenShot(String imagePath) {
        if (isCurrentEngine() && channel != null) {
            Log.info("FlutterEngineManager_FlutterScreenShotPlugin", "onScreenShot is cur engine:" + engineHash);
            ThreadUtil2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (channel != null) {
                        channel.invokeMethod("notifyOnScreenShot", imagePath);
                    }
                }
            });
        } else {
            Log.error("FlutterEngineManager_FlutterScreenShotPlugin", "onScreenShot not cur engine:" + engineHash);
        }
    }

    @Override
    public void onEngineAttached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean mainProcess) {
        Log.info("FlutterScreenShotPlugin", "onAttachedToEngine:" + engineHash);
        // Dart must open a channel with exactly this name to receive "notifyOnScreenShot" and send
        // "enable_screenshot".
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.xunmeng.tms/flutter_screen_shot");
        channel.setMethodCallHandler(this);
        ScreenShotListenManager.getInstance().addListener(this);
    }

    @Override
    public void onEngineDetached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean mainProcess) {
        Log.info("FlutterScreenShotPlugin", "onBgDetachedFromEngine:" + engineHash);
        // The listener is removed before the channel is cleared, so later detections stop reaching
        // this plugin.
        ScreenShotListenManager.getInstance().removeListener(this);
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "enable_screenshot":
                if (call.arguments instanceof Boolean) {
                    boolean allowed = (Boolean) call.arguments;
                    if (activity != null) {
                        activity.setScreenshotAllowed(allowed);
                        result.success(true);
                        return;
                    }
                }
                result.success(false);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The binding's activity must be a FlutterMainActivity, or the cast throws.
        activity = (FlutterMainActivity) binding.getActivity();
        ScreenShotListenManager.getInstance().startListening(activity);
    }

    /**
     * Detach and reattach for config changes release the old activity and take up the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // If activity is already null, stopListening returns at its null-context check and the
        // manager keeps listening.
        ScreenShotListenManager.getInstance().stopListening(activity);
        activity = null;
    }
}
