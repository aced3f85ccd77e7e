/*
 * Exposes a Flutter method channel whose handler answers "preInitCamera" by asking the shared
 * CameraPreInitManager instance to pre-initialize, then replying true; any other method name is
 * answered with notImplemented.
 */
package app.channel2;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import com.melvetor.bg.mbasic.logger.Log;

import camera4.CameraPreInitManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Camera service platform channel handler.
 * Registers "com.melvetor.bg/camera_service" channel and handles camera service requests from Flutter.
 */
public class CameraServiceChannel implements MethodChannel.MethodCallHandler {
    private final ActivityStarter host;

    public CameraServiceChannel(ActivityStarter host) {
        this.host = host;
    }

    public static void registerWith(ActivityStarter host, BinaryMessenger binaryMessenger) {
        // With a null messenger the method returns without creating a channel or installing any
        // handler.
        if (binaryMessenger == null) {
            return;
        }
        MethodChannel channel = new MethodChannel(binaryMessenger, "com.melvetor.bg/camera_service");
        channel.setMethodCallHandler(new CameraServiceChannel(host));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "preInitCamera":
                Log.debug("FlutterCameraServicePlugin", "pre_init_camerax_method");
                CameraPreInitManager.getInstance().preInit();
                // Replies true as soon as preInit returns, so the reply does not report whether
                // pre-initialization worked.
                result.success(true);
                break;

            default:
                result.notImplemented();
        }
    }
}
