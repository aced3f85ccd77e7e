/*
 * Registers a LoggerMethodHandler on a named method channel when attached to a Flutter engine and
 * clears it on detach.
 */
package logger;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class LoggerPlugin implements FlutterPlugin {

    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.xunmeng.tms.logger_plugin");
        channel.setMethodCallHandler(new LoggerMethodHandler());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Relies on onAttachedToEngine having set channel; clearing the handler stops Dart calls
        // from reaching the logger.
        channel.setMethodCallHandler(null);
    }
}
