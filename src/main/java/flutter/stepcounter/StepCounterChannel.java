/*
 * Exposes a shared step-counter singleton to Flutter over a method channel. register installs one
 * handler on a named channel, and each incoming call name maps to a reset, a step read or a name
 * read on that singleton; any other name is answered as not implemented.
 */
package flutter.stepcounter;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.activity.ActivityStarter;
import com.melvetor.bg.sensor.stepcounter.StepCounterManager;

public class StepCounterChannel implements MethodChannel.MethodCallHandler {

    private final ActivityStarter host;

    public StepCounterChannel(ActivityStarter host) {
        this.host = host;
    }

    public static void register(final ActivityStarter host, final BinaryMessenger binaryMessenger) {
        // Without a messenger no channel can be created, so registration returns quietly and no
        // handler is installed.
        if (binaryMessenger == null) {
            return;
        }
        final MethodChannel channel =
                new MethodChannel(binaryMessenger,
                        "com.xunmeng.tms/step_counter");
        StepCounterChannel function = new StepCounterChannel(host);
        channel.setMethodCallHandler(function);
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "startRecord":
                // The reset runs before the reply, so the Dart side sees success only after the
                // singleton has been reset; the empty string is just an acknowledgement.
                StepCounterManager.getInstance().reset();
                result.success("");
                break;
            case "stopRecord":
                // Reads the current step value without resetting it; the getStepCount case replies
                // with the same read.
                result.success(StepCounterManager.getInstance().getSteps());
                break;
            case "methodStartStepCounterService":
                result.success(StepCounterManager.getInstance().getName());
                break;
            case "getStepCount":
                result.success(StepCounterManager.getInstance().getSteps());
                break;
            default:
                result.notImplemented();
        }
    }
}
