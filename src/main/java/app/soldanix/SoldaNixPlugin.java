/*
 * Receives calls from Flutter over a named method channel and handles them: metric reports, error
 * reports, Dart crash reports, log upload, and log messages at five levels. register picks either
 * a background task queue or the platform queue for the channel. onMethodCall tries each report
 * handler in turn. A handler returns true once it recognises the method and has arranged a reply,
 * which skips the rest. Any call no handler claims is treated as a log message.
 */
package app.soldanix;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.flutterplugin.BackgroundPluginHelper;
import com.melvetor.bg.flutterplugin.log.DartException;
import com.melvetor.bg.flutterplugin.log.bean.DartExceptionBean;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.XlogApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.List;
import java.util.Map;

import app.transfer.TransferListener;

import app.thread.ThreadUtil2;

import app.convert.BoolIntParser;

public class SoldaNixPlugin implements MethodChannel.MethodCallHandler {
    /**
     * A null messenger leaves no channel registered. Each call attaches a new, stateless plugin
     * instance.
     */
    public static void register(BinaryMessenger messenger){
        if(messenger == null){
            return;
        }
        MethodChannel methodChannel;
        if(BackgroundPluginHelper.isBackgroundPlugin("com.xunmeng.tms/flutter_logger")){
            Log.info("SoldaNixPlugin", "logger use background task queue");
            BinaryMessenger.TaskQueueOptions options = new BinaryMessenger.TaskQueueOptions();
            // With a non-serial queue, calls on this channel may be handled concurrently and out
            // of order.
            options.setIsSerial(false);
            methodChannel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_logger", StandardMethodCodec.INSTANCE, messenger.makeBackgroundTaskQueue(options));
        }else{
            Log.info("SoldaNixPlugin", "logger use platform queue");
            methodChannel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_logger");
        }
        methodChannel.setMethodCallHandler(new SoldaNixPlugin());
    }

    /**
     * Missing or unparseable ids fall back to -1 and fail the check, while count defaults to 1.
     * The reply is false in both branches; the ids only decide whether the values are logged.
     */
    private boolean handleCmtReport(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        if("cmtReport".equalsIgnoreCase(call.method)){
            long moduleId = BoolIntParser.parseLong(call.argument("moduleId"), -1);
            long metricId = BoolIntParser.parseLong(call.argument("metricId"), -1);
            if(moduleId >= 0 && metricId >= 0){
                int count = BoolIntParser.parseInt(call.argument("count"), 1);
                Log.info("SoldaNixPlugin", "monitorInc moduleId=%s, metricId=%s, count=%s", moduleId, metricId, count);
                result.success(false);
            }else{
                result.success(false);
            }
            return true;
        }
        return false;
    }

    /**
     * errorMessage must be a JSON string. It reaches the APM module only when the parsed exception
     * text is non-empty and it has at least one stack frame.
     */
    private boolean handleDartCrash(MethodCall call, MethodChannel.Result result) {
        if("reportDartCrash".equalsIgnoreCase(call.method)) {
            // A non-string argument fails the cast and bad JSON fails to parse. A null argument
            // makes Gson return null, so the field access throws. The catch below logs each of
            // these cases.
            try {
                Log.info("SoldaNixPlugin", "reportCrash" +  call.argument("errorMessage"));
                DartExceptionBean dartException = new Gson().fromJson((String) call.argument("errorMessage"), DartExceptionBean.class);
                if (!TextUtils.isEmpty(dartException.getException()) && dartException.getStackFrames() != null && dartException.getStackFrames().size() > 0) {
                    DartException dartThrowable = new DartException(dartException);
                    ModuleApi.get(ApmApi.class).logDartThrowable(dartThrowable);
                }
            } catch (Exception e) {
                Log.errorWithThrowable("SoldaNixPlugin", "report crash failed",e);
            }
            // Replies true whether the crash was forwarded, skipped or failed, so the Dart side
            // cannot tell these outcomes apart.
            result.success(true);
            return true;
        }else
            return false;
    }

    /**
     * An empty or missing errorType still claims the call but replies false. The payload is passed
     * on exactly as received and may be null.
     */
    private boolean handleMarmotReport(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        if("marmotReport".equalsIgnoreCase(call.method)){
            String errorType = call.argument("errorType");
            if(TextUtils.isEmpty(errorType)){
                result.success(false);
                return true;
            }
            Map<String, String> payload = call.argument("payload");
            boolean isSuc = ReportMarmotHelper.reportMarmot(errorType, payload);
            result.success(isSuc);
            Log.info("SoldaNixPlugin", "reportMarmot: isSuc = " + isSuc + ", errorType = " + errorType + ", payload = " + payload);
            return true;
        }
        return false;
    }

    /**
     * The reply comes later from a listener callback, not from this method. Returning true only
     * stops the handler chain.
     */
    private boolean handleUploadLog(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        if("uploadLog".equalsIgnoreCase(call.method)){
            ModuleApi.get(XlogApi.class).uploadLocalLog(new TransferListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(long current, long total) {

                }

                @Override
                public void onFilesCompleted(List<String> remoteIds) {
                    Log.info("SoldaNixPlugin", "uploadLog success");
                    result.success(true);
                }

                @Override
                public void onFilesFailed(List<String> errorIds) {
                    Log.info("SoldaNixPlugin", "uploadLog failed");
                    result.success(false);
                }
            }, "settings");
            return true;
        }
        return false;
    }

    @Override
    @SuppressLint({"LogUsage"})
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        // All handling and replying happens inside this Runnable, so the reply to Flutter comes
        // from wherever ThreadUtil2.execute runs it.
        ThreadUtil2.execute(new Runnable() {
            @Override
            public void run() {
                // The || chain stops at the first handler that returns true. The order matters
                // only because each handler checks its own method name.
                if(handleCmtReport(call, result)
                        || handleMarmotReport(call, result)
                        || handleDartCrash(call, result)
                        || handleUploadLog(call, result)){
                    return;
                }
                // A log call needs msg; without it the reply is false. A missing tag becomes
                // "flutter_log".
                String msg = call.argument("msg");
                String tag = call.argument("tag");
                if(TextUtils.isEmpty(msg)){
                    result.success(false);
                    return;
                }
                if(TextUtils.isEmpty(tag)){
                    tag = "flutter_log";
                }
                // Boolean rather than boolean, because the argument may be absent; a null here
                // would throw when unboxed below.
                Boolean writeFile = call.argument("writeFile");
                if(writeFile == null){
                    writeFile = false;
                }
                // Unlike the handlers' case-insensitive checks, this match is exact. For example,
                // "LOGI" falls to default and replies false, while "CMTREPORT" is handled above.
                switch (call.method){
                    case "logV":
                        // writeFile true sends the message through the app's Log wrapper at the
                        // matching level. Otherwise every level, not just verbose, goes to
                        // android.util.Log.v.
                        if(writeFile){
                            Log.verbose(tag, msg);
                        }else{
                            android.util.Log.v(tag, msg);
                        }
                        result.success(true);
                        break;
                    case "logD":
                        if(writeFile){
                            Log.debug(tag, msg);
                        }else{
                            android.util.Log.v(tag, msg);
                        }
                        result.success(true);
                        break;
                    case "logI":
                        if(writeFile){
                            Log.info(tag, msg);
                        }else{
                            android.util.Log.v(tag, msg);
                        }
                        result.success(true);
                        break;
                    case "logW":
                        if(writeFile){
                            Log.warn(tag, msg);
                        }else{
                            android.util.Log.v(tag, msg);
                        }
                        result.success(true);
                        break;
                    case "logE":
                        if(writeFile){
                            Log.error(tag, msg);
                        }else{
                            android.util.Log.v(tag, msg);
                        }
                        result.success(true);
                        break;
                    // Reached by any unrecognised method that still carries a non-empty msg.
                    default:
                        result.success(false);
                        break;
                }
            }
        });
    }
}
