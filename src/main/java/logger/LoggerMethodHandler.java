/*
 * Forwards Flutter log calls to the app logger: the method name picks the level (d, v, i, w or e),
 * and the tag and msg arguments pass through unchanged.
 */
package logger;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LoggerMethodHandler implements MethodChannel.MethodCallHandler {

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            String method = call.method;
            String tag = call.argument("tag");
            String msg = call.argument("msg");
            // An unknown method name matches no case, so nothing is logged, yet the caller still
            // gets true.
            switch (method) {
                case "d":
                    Log.debug(tag, msg);
                    break;
                case "v":
                    Log.verbose(tag, msg);
                    break;
                case "i":
                    Log.info(tag, msg);
                    break;
                case "w":
                    Log.warn(tag, msg);
                    break;
                case "e":
                    Log.error(tag, msg);
                    break;
            }
            result.success(true);
        } catch (Exception e) {
            // Any exception is logged under this class's tag and reported to Flutter as false
            // rather than as a channel error.
            Log.error("LoggerMethodHandler", e.getMessage());
            result.success(false);
        }
    }
}
