package app.scanheader;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.melvetor.bg.flutterplugin.BaseFlutterPlugin;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanListener;
import com.melvetor.bg.pdascan.ScanResult;
import com.google.gson.Gson;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.scan3.ScanUploadManager;

import app.thread.ThreadUtil2;

import xmg.mobilebase.putils.MapUtils;
import com.melvetor.bg.utils.MethodCallParser;

/**
 * Sends PDA scanner results to Dart over a method channel. It also keeps the last accepted scan so
 * later content can be matched to it.
 */
public class ScanHeaderPlugin extends BaseFlutterPlugin implements MethodChannel.MethodCallHandler {


    public static final int INITIAL_VALUE = 0;

    /**
     * Static, so it is shared by every plugin instance. Holds the last accepted scan until it is
     * matched or any engine detaches.
     */
    private static ScanResult pendingScanResult;

    private static long pendingScanTime;

    private MethodChannel methodChannel;

    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanWithoutImage(ScanResult result) {
            // Drops results for other engines and results without a code before any shared state
            // is touched.
            if (!isCurrentEngine() || result == null || result.result == null
                    || TextUtils.isEmpty(result.result.code)) {
                Log.debug("FlutterEngineManager_ScanHeaderPlugin", "not cur engine:" + engineHash);
                return;
            }
             Log.debug("FlutterEngineManager_ScanHeaderPlugin", "cur engine:" + engineHash);
            // Stored before the send to Dart, so matchPendingScan can see the scan even if the
            // send fails.
            ScanHeaderPlugin.pendingScanResult = result;
            ScanHeaderPlugin.pendingScanTime = SystemClock.elapsedRealtime();

            try {
                if (result.reportInfo == null) {
                    result.reportInfo = new ScanResult.ReportInfo();
                }
                // Set just before serializing so the JSON carries the time it was handed to
                // Flutter.
                result.reportInfo.sendFlutterTime = System.currentTimeMillis();
                final String scanResultJson = new Gson().toJson(result);
                dispatchScanResult(scanResultJson);
            } catch (Throwable ex) {
                Log.errorWithThrowable("ScanHeaderPlugin", "scan result to json exception", ex);
            }
        }

        @Override
        public void onScanWithImage(ScanResult scanResult) {

        }
    };

    private void sendScanHeaderToDart(String scanResultJson){
        try {
            MethodChannel channel = methodChannel;
            if (channel != null) {
                channel.invokeMethod("notifyOnScanHeader", scanResultJson);
            }
        } catch (Throwable ex) {
            Log.error("ScanHeaderPlugin", "scanResultTranceToDart exception:" + ex);
        }
    }

    @MainThread
    private void dispatchScanResult(final String scanResultJson) {
        if (methodChannel == null) {
            Log.error("ScanHeaderPlugin", "scanResultTranceToDart methodChannel == null");
            return;
        }
        // The send is posted to the main thread. sendScanHeaderToDart reads methodChannel again
        // there, because a detach may clear it in between.
        ThreadUtil2.runOnMainThread(() -> sendScanHeaderToDart(scanResultJson));
    }

    /**
     * Returns (true, elapsedRealtime of the scan) when content contains the pending code,
     * otherwise (false, -1). A match clears the pending scan, so one scan matches at most once.
     */
    public static Pair<Boolean, Long> matchPendingScan(String content) {
        if (!TextUtils.isEmpty(content) && pendingScanResult != null && !TextUtils
                .isEmpty(pendingScanResult.code)) {
            if (content.contains(pendingScanResult.code)) {
                pendingScanResult = null;
                return new Pair<>(true, pendingScanTime);
            }
        }
        return new Pair<>(false, -1L);
    }


    @Override
    public void onEngineAttached(@NonNull final FlutterPlugin.FlutterPluginBinding binding, boolean isFirstEngine) {
        Log.info("ScanHeaderPlugin", "onAttachedToEngine:" + engineHash);
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.xunmeng.tms/scanHeader");
        methodChannel.setMethodCallHandler(this);
        PdaScanManager.getInstance().addListener(scanListener);
        // Only the first attached engine starts the scan manager; only the last detached engine
        // stops it.
        if (isFirstEngine) {
            PdaScanManager.getInstance().onFirstPluginAttach();
        }
    }

    @Override
    public void onEngineDetached(@NonNull final FlutterPlugin.FlutterPluginBinding binding, boolean isLastEngine) {
        Log.info("ScanHeaderPlugin", "onDetachedFromEngine:" + engineHash);
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        PdaScanManager.getInstance().removeListener(scanListener);
        // Cleared on every detach so a scan from a detached engine can never be matched later.
        pendingScanResult = null;
        if (isLastEngine) {
            PdaScanManager.getInstance().onAllPluginDetach();
        }
    }

    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        // A call with no method name gets false instead of notImplemented.
        if (TextUtils.isEmpty(call.method)) {
            result.success(false);
            return;
        }

        if (call.method.equals("enableScan")) {
            final boolean enableScan = MethodCallParser.getBooleanValue(call, true);
            PdaScanManager.getInstance().enableScan(enableScan);
            result.success(true);
        } else if (call.method.equals("enableBizSaveImage")) {
            final boolean enable = MethodCallParser.getBooleanArgument(call, "enable", false);
            final String reason = MethodCallParser.getStringArgument(call, "bizType", "unknown");
            final String source = MethodCallParser.getStringArgument(call, "reason", "unknown");
            ScanUploadManager.getInstance().setBizUploadPic(enable,reason, source);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
