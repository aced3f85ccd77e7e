/*
 * Drives the system scanner service through broadcasts. On resume it sends a settings Intent
 * telling the service to deliver each barcode as a broadcast, and the receiver from ScanHelper
 * passes those Intents to onScanCompleted, which copies the text into the ScanResult. Image scans,
 * scan mode, the save directory and receiver creation are delegated to ScanHelper; init,
 * enableScan, pause, stop and release do nothing.
 */
package app.scan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.brivavio.barcode.bean.BarcodeBean;

import java.io.File;

/**
 * Scanner for Brivavio devices without the PDA property. Results arrive as broadcast Intents through
 * the receiver from ScanHelper.createReceiver.
 */
public class BroadcastScanner implements IScan<Intent> {

    /**
     * Reads the extra named "scannerdata", the key set in onActivityResume, and marks the result
     * successful whatever text it holds.
     */
    @Override
    public void onScanCompleted(Intent scanInfo, ScanResult scanResult) {
        scanResult.success = true;
        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
        String scanStr = IntentUtils.getStringExtra(scanInfo, "scannerdata");
        barcodeDetailsBean.code = scanStr;
        scanResult.result = barcodeDetailsBean;
        scanResult.code = scanStr;
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Configures the scanner service to broadcast each barcode with action ACTION_DECODE_DATA
        // under the key "scannerdata", in single-scan mode with sound and vibration and no prefix,
        // suffix or end character. It is sent again on every resume, and the activity must be
        // non-null.
        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("action_barcode_broadcast", "android.intent.ACTION_DECODE_DATA");
        intent.putExtra("key_barcode_broadcast", "scannerdata");
        intent.putExtra("barcode_send_mode", "BROADCAST");
        intent.putExtra("sound_play", true);
        intent.putExtra("viberate", true);
        intent.putExtra("scan_continue", false);
        intent.putExtra("prefix", "");
        intent.putExtra("suffix", "");
        intent.putExtra("boot_start", true);
        intent.putExtra("endchar", "NONE");
        intent.putExtra("filter_prefix_suffix_blank", false);
        intent.putExtra("filter_invisible_chars", false);
        activity.sendBroadcast(intent);
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void enableScan(boolean willEnable) {

    }

    @Override
    public void scanWithImage(String imagePath) {
        ScanHelper.scanWithImage(this,imagePath);
    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void setScanMode(ScanMode scanMode) {
        ScanHelper.setScanMode(this,scanMode);
    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {

    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        return ScanHelper.createReceiver(this);
    }

    @Override
    public boolean isSupported() {
        // True only when BrivavioScanner.isSupported is false on a Brivavio ROM.
        return RomUtil.isBrivavio() && !"true".equals(RomUtil.getSystemProperty("ro.product.pda"));
    }

    @Override
    public String name() {
        return "NORMAL_BRIVAVIO";
    }
}
