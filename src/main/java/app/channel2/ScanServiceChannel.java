/*
 * Exposes a Flutter method channel whose only handled call, "scanFile", decodes the file at a
 * given path and answers with the decoded text plus algorithm and timing fields. registerWith
 * builds the channel and installs a new handler on it. onMethodCall hops to a background thread,
 * reads the decode format list from remote config, pushes it into the shared LocalDecodeInstance
 * singleton and decodes. It then hops back to the main thread to reply. Every reply is a map of
 * strings, and it is empty when there is no path or no decode result.
 */
package app.channel2;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.scan.localScan.LocalDecodeInstance;
import com.melvetor.bg.utils.MethodCallParser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.thread.ThreadUtil2;

/**
 * Scan service platform channel handler.
 * Registers "com.melvetor.bg/scan_service" channel and handles scanning requests from Flutter.
 */
public class ScanServiceChannel implements MethodChannel.MethodCallHandler {
    private final ActivityStarter host;

    public ScanServiceChannel(ActivityStarter host) {
        this.host = host;
    }

    public static void registerWith(ActivityStarter host, BinaryMessenger binaryMessenger) {
        // With no messenger there is nothing to bind to, so no channel is registered and the call
        // returns silently.
        if (binaryMessenger == null) {
            return;
        }
        MethodChannel channel = new MethodChannel(binaryMessenger, "com.melvetor.bg/scan_service");
        channel.setMethodCallHandler(new ScanServiceChannel(host));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "scanFile":
                Log.debug("FlutterScanServicePlugin", "scanFile");
                // A missing filePath argument falls back to "", so it reaches the empty check
                // below instead of failing.
                final String filePath = MethodCallParser.getStringArgument(call, "filePath", "");
                if (StringUtil.isEmpty(filePath)) {
                    // An empty path is answered with an empty map rather than an error, the same
                    // shape the caller gets when decoding finds nothing.
                    result.success(new HashMap<>());
                    return;
                }
                // Decoding runs off the main thread, and result is only completed later inside the
                // main-thread runnable, so this case returns before the reply is sent.
                ThreadUtil2.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        String formatsStr = ModuleApi.get(RemoteConfigApi.class).get("scan.decode_formats", "128,13,25,8,39");
                        // 64 is appended to whatever list is configured: the default yields
                        // "128,13,25,8,39,64", and an empty config value yields just "64".
                        if (StringUtil.isNotEmpty(formatsStr)) {
                            formatsStr = formatsStr + ",64";
                        } else {
                            formatsStr = String.valueOf(64);
                        }
                        // Hints are set on the shared singleton immediately before decode, so this
                        // decode uses the format list built above.
                        LocalDecodeInstance.getInstance().updateHints(formatsStr);
                        final LocalDecodeInstance.LocalDecodeResult decodeResult = LocalDecodeInstance.getInstance().decode(filePath);
                        // The reply is posted back to the main thread because Flutter channel
                        // results must be delivered on the platform thread.
                        ThreadUtil2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, String> resultMap = new HashMap<>();
                                // A null decode result leaves the map empty, which matches the
                                // reply for an empty path.
                                if (decodeResult != null) {
                                    resultMap.put("result", decodeResult.text);
                                    resultMap.put("algo", decodeResult.algorithmName);
                                    // The costs are numbers but the map holds only strings, so
                                    // they are concatenated with "": a cpCost of 12 is sent as
                                    // "12".
                                    resultMap.put("cpCost", decodeResult.cpCost + "");
                                    resultMap.put("dCost", decodeResult.cost + "");
                                }
                                result.success(resultMap);
                            }
                        });

                    }
                });
                break;

            default:
                // Any method name other than scanFile is reported back to Flutter as not
                // implemented.
                result.notImplemented();
        }
    }
}
