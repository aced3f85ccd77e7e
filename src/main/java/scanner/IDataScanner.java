/*
 * Drives a scanner on devices matched by RomUtil.isIdata through broadcast intents. init stores
 * the context and turns on broadcast output, beep and vibration; output is switched on when an
 * activity resumes and off when it pauses. Scan results arrive as intents whose value extra
 * becomes the barcode. Most other IScan operations delegate to ScanHelper with this instance,
 * while enableScan, stop and release do nothing.
 */
package scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.brivavio.barcode.bean.BarcodeBean;

import java.io.File;

public class IDataScanner implements IScan<Intent> {

    /**
     * Null until init runs; every send method checks it, so broadcasts sent before init are
     * dropped without error.
     */
    private Context context;

    @Override
    public void init(Context context) {
        this.context = context;

        //扫码广播
        sendBarcodeOutput(1);
        //扫码声音
        sendBeep(true);
        //扫码震动
        sendVibrate(true);
    }

    @Override
    public void enableScan(boolean enable) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public void release() {
    }

    @Override
    public void scanWithImage(String imgUrl) {
        ScanHelper.scanWithImage(this, imgUrl);
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Turns broadcast output back on when the activity returns, since pause turns it off; flag
        // 1 means broadcast.
        sendBarcodeOutput(1);
    }

    @Override
    public void onActivityPause(Activity activity) {
        // Flag 0 hands output back to the built-in scanner handling while the activity is in the
        // background.
        sendBarcodeOutput(0);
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
        // Support is decided by the ROM check alone.
        return RomUtil.isIdata();
    }

    @Override
    public String name() {
        return "NORMAL_iData";
    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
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
    public void onScanCompleted(Intent intent, ScanResult result) {
        // The barcode text comes from the intent's value extra, and the same string goes into both
        // the bean and result.code.
        String code = IntentUtils.getStringExtra(intent, "value");
        result.success = true;
        BarcodeBean.BarcodeDetailsBean bean = new BarcodeBean.BarcodeDetailsBean();
        bean.code = code;
        result.result = bean;
        result.code = code;
    }

    /**
     * 广播扫码
     * @param flag 0 不进行广播，内置扫码器
     *             1 广播
     */
    public void sendBarcodeOutput(int flag){
        if(context!=null) {
            // The action name doubles as the extra key, and the flag is sent as an int.
            Intent localIntent = new Intent("android.intent.action.BARCODEOUTPUT");
            localIntent.putExtra("android.intent.action.BARCODEOUTPUT", flag);
            context.sendBroadcast(localIntent);
        }
    }

    public void sendBeep(boolean flag){
        if(context!=null) {
            Intent intent = new Intent("android.intent.action.BEEP");
            // Beep and vibrate send booleans rather than ints, each under its own action name.
            intent.putExtra("android.intent.action.BEEP", flag);
            context.sendBroadcast(intent);
        }
    }

    public void sendVibrate(boolean flag){
        if(context!=null) {
            Intent intent = new Intent("android.intent.action.VIBRATE");
            intent.putExtra("android.intent.action.VIBRATE", flag);
            context.sendBroadcast(intent);
        }
    }
}
