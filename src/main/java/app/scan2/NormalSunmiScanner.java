/*
 * Reads scans on unmodified devices from a broadcast Intent. ScanHelper creates the receiver, and
 * onScanCompleted copies the Intent's "data" extra into the proxy ScanResult. Enable, lifecycle,
 * init and release methods do nothing. Preparation, scan mode, image type and save directory are
 * delegated to ScanHelper.
 */
package app.scan2;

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
 * 默认实现
 */
public class NormalSunmiScanner implements IScan<Intent> {

    @Override
    public void onScanCompleted(Intent scanResult, ScanResult proxy) {
        // The code is written both to proxy.result and to proxy.code, and proxy is marked
        // successful.
        String code = IntentUtils.getStringExtra(scanResult, "data");
        proxy.success = true;
        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
        barcodeDetailsBean.code = code;
        proxy.result = barcodeDetailsBean;
        proxy.code = code;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void enableScan(boolean enable) {

    }

    @Override
    public void scanWithImage(String imageFilePath) {
        ScanHelper.scanWithImage(this, imageFilePath);
    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {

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
        // Unlike the custom scanner, which only disables scanning, preparation here is left
        // entirely to ScanHelper.
        ScanHelper.prepare(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        // Results reach onScanCompleted through this ScanHelper receiver, unlike the custom
        // scanner, which returns null.
        return ScanHelper.createReceiver(this);
    }

    @Override
    public boolean isSupported() {
        // Only the exact string "true" in ro.product.pda excludes a device; a missing or different
        // value counts as a normal device.
        return RomUtil.isSunmi() && !"true".equals(RomUtil.getSystemProperty("ro.product.pda"));
    }

    @Override
    public String name() {
        return "NORMAL_SUNMI";
    }

    /**
     * Stopping needs no work, since scanning is driven by the broadcast receiver.
     */
    @Override
    public void stop() {
    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

}
