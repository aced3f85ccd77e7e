/*
 * Exposes USB printing to Flutter over a named method channel. onMethodCall handles only "print".
 * It returns an error if the printer manager's inited flag is false and replies false for missing
 * or empty text. Otherwise it prints on a background thread and replies on the UI thread with
 * whether the print call returned a positive count.
 */
package app.usbprinter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.UsbPrinterManager;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import app.activity.ActivityStarter;

import app.thread.ThreadUtil2;

public class UsbPrinterPlugin implements MethodChannel.MethodCallHandler {

    private final ActivityStarter printerDevice;

    public UsbPrinterPlugin(ActivityStarter printerDevice) {
        this.printerDevice = printerDevice;
    }

    private static void printText(String text, MethodChannel.Result result) {
        try {
            String unicode = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // The text is sent to the printer as GBK bytes, and success means print returned more
            // than zero.
            boolean success = UsbPrinterManager.getInstance().print(unicode.getBytes(("gbk"))) > 0;
            // Flutter expects MethodChannel results on the platform thread, so the reply is posted
            // back to the UI thread from the background worker.
            ThreadUtil2.runOnUiThread(() -> replySuccess(result, success));
        } catch (UnsupportedEncodingException e) {
            Log.e("FlutterUsbPrinterPlugin", "print failed", e);
        }
    }

    public static void register(ActivityStarter seekActivity, BinaryMessenger messenger) {
        // A null messenger silently skips registration, so Dart calls on this channel get no
        // handler.
        if (messenger == null) return;
        final MethodChannel channel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_usb_printer");
        channel.setMethodCallHandler(new UsbPrinterPlugin(seekActivity));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Method names other than "print" match no case and return without calling any method on
        // result.
        switch (call.method) {
            case "print":
                if (call.hasArgument("text")) {
                    // The inited check comes before reading text, so an uninitialised printer gets
                    // an error with empty code and details even when text is empty.
                    if (!UsbPrinterManager.inited) {
                        result.error("", "not inited", "");
                        return;
                    }
                    String text = call.argument("text");
                    if (TextUtils.isEmpty(text)) {
                        result.success(false);
                    } else {
                        Log.debug("FlutterUsbPrinterPlugin", text);
                        ThreadUtil2.runInBackground(() -> printText(text, result));

                    }
                } else {
                    result.success(false);
                }
                break;
        }
    }

    private static void replySuccess(MethodChannel.Result result, boolean success) {
        result.success(success);
    }
}
