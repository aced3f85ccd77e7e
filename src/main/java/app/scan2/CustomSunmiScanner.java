/*
 * Adapts a Sunmi scanner service to the IScan interface: init connects to ScannerManager, and
 * enableScan toggles the hardware trigger by broadcast while subscribing or unsubscribing a
 * callback. Decoded results arrive as JSON in the callback's handleError, are turned into a
 * ScanResult with timing data and a trace id, and are passed to PdaScanManager. The scanEnabled
 * flag is shared between enableScan and the connection listener, so a request made before the
 * service connects is replayed on connect. Activity pause and prepare turn scanning off; resume
 * turns it on.
 */
package app.scan2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.google.gson.Gson;
import com.sunmi.scanner.ScanResultCallback;
import com.sunmi.scanner.ScannerManager;

import java.io.File;

import app.scan3.ScanUploadManager;

/**
 * Sunmi PDA 改装机型扫码器
 */
public class CustomSunmiScanner implements IScan<ScanResult> {

    private Context context;
    /**
     * Last state requested through enableScan; the connection listener reads it to restore
     * scanning.
     */
    private boolean scanEnabled = false;

    private ScanResultCallback scanListener = new ScanResultCallback() {

        @Override
        public void handleError(String resultJson) {
            // Empty payloads are ignored; any failure while parsing or handling, such as malformed
            // JSON, is caught below and only logged.
            if (!TextUtils.isEmpty(resultJson)) {
                try {
                  ScanResult scanResult = new Gson().fromJson(resultJson, ScanResult.class);
                  scanResult.reportInfo = new ScanResult.ReportInfo();
                  // A result without a code is logged and dropped rather than forwarded.
                  if (scanResult.result != null && !TextUtils.isEmpty(scanResult.result.code)) {
                    scanResult.code = scanResult.result.code;
                    scanResult.traceId = ScanUploadManager.getInstance().buildFileKeyNow(false);
                    // duration holds up to two times: for [120, 480], startScanTime becomes 120
                    // and getResultTime becomes 480; a one-element array sets only the start time.
                    if (scanResult.result.duration != null) {
                      if (scanResult.result.duration.length >= 1) {
                        scanResult.reportInfo.startScanTime = scanResult.result.duration[0];
                      }
                      if (scanResult.result.duration.length >= 2) {
                        scanResult.reportInfo.getResultTime = scanResult.result.duration[1];
                      }
                    }
                    PdaScanManager.getInstance().parseScanResult(scanResult);
                    // The image file named by imageUrl is deleted only after parseScanResult
                    // returns.
                    if (!TextUtils.isEmpty(scanResult.result.imageUrl)) {
                      File file = new File(scanResult.result.imageUrl);
                      if (file.exists()) {
                        file.delete();
                      }
                    }
                  } else {
                    Log.error("Custom_sunmi",
                        "result ill:" + scanResult);
                  }
                } catch (Throwable e) {
                    Log.errorWithThrowable("Custom_sunmi",
                        "resultException", e);
                }
            }

        }

        // Left empty; results from this service are handled in handleError above.
        @Override
        public void onScanResult(String scanResult, byte[] imgData, String source) {}
    };

    @Override
    public void onScanCompleted(ScanResult scanResult, ScanResult proxy) {

    }

    @Override
    public void init(Context context) {
        Log.info("Custom_sunmi", "init");
        this.context = context;
        ScannerManager.getInstance().init(context, 1, new ScannerManager.ConnectionListener() {
            @Override
            public void onConnected() {
                Log.info("Custom_sunmi", "onEnable");
                // Replays an enable requested before the connection existed, which re-sends the
                // broadcast and re-subscribes.
                if (scanEnabled) {
                    enableScan(true);
                }
            }

            @Override
            public void onDisconnected() {
                Log.info("Custom_sunmi", "onDisable");
            }
        });
    }

    @Override
    public void enableScan(boolean enable) {
        scanEnabled = enable;
        Intent intent = new Intent();
        intent.setAction("com.sunmi.scanner.ACTION_TRIGGER_CONTROL");
        intent.putExtra("enable", enable);
        // Before init there is no context, so only the flag and the subscription change.
        if (context != null) {
            context.sendBroadcast(intent);
        }
        if (enable) {
            // Subscribe and unsubscribe share the bg_callback id, so disabling removes the
            // listener added here.
            Log.info("Custom_sunmi", "register result:" + ScannerManager.getInstance().subscribe("bg_callback", scanListener));
        } else {
            Log.info("Custom_sunmi", "unregister result:" + ScannerManager.getInstance().unsubscribe("bg_callback"));
        }

    }

    @Override
    public void scanWithImage(String imageFilePath) {
        ScanHelper.scanWithImage(this, imageFilePath);
    }

    @Override
    public void onActivityPause(Activity activity) {
        enableScan(false);
    }

    @Override
    public void onActivityResume(Activity activity) {
        enableScan(true);
    }

    @Override
    public void setScanMode(ScanMode mode) {
        ScanHelper.setScanMode(this, mode);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void release() {

    }

    @Override
    public void prepare() {
        // Starts from a disabled state; scanning resumes on onActivityResume or a later
        // enableScan(true).
        enableScan(false);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        // Returns null because results come through the subscribed callback, not a broadcast
        // receiver.
        return null;
    }

    @Override
    public boolean isSupported() {
        // Applies only on Sunmi devices that CommonApi also reports as running the custom PDA ROM.
        return RomUtil.isSunmi() && ModuleApi.getApi(CommonApi.class).isCustomPdaRom();
    }

    @Override
    public String name() {
        return "CUSTOM_Sunmi";
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

}
