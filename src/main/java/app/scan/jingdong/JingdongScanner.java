/*
 * Adapts a scanner that is configured and read through broadcasts to the IScan contract. init
 * keeps the context, then broadcasts barcode output on, beep on and vibrate on; each send method
 * does nothing until a context is set. Barcode output is switched on when an activity resumes and
 * off when it pauses. onScanCompleted copies the decoded-data extra into the ScanResult. Receiver
 * creation, scan mode, image handling and preparation are passed to ScanHelper with this instance.
 */
package app.scan.jingdong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.brivavio.barcode.bean.BarcodeBean;

import java.io.File;

public class JingdongScanner implements IScan<Intent> {
    private Context context;

    /**
     * 初始化设置
     */
    @Override
    public void init(Context context) {
        this.context = context;
        // All three broadcasts rely on the context assigned above; called before init, they return
        // without sending.
        sendBarcodeOutput(1);
        //开启关闭提示音反馈
        sendBeep(true);
        //开启关闭震动反馈
        sendVibrate(true);
    }

    /**
     * 设置开启关闭提示音反馈
     *
     * @param isOpen true 开启或者 false 关闭
     */
    public void sendBeep(boolean isOpen) {
        if (context == null) return;
        Intent intent = new Intent("android.intent.action.BEEP");
        // The extra uses the action string as its key, as the vibrate and output broadcasts do.
        intent.putExtra("android.intent.action.BEEP", isOpen);
        context.sendBroadcast(intent);
    }

    /**
     * 设置开启关闭震动反馈
     *
     * @param isOpen true 开启或者 false 关
     */
    public void sendVibrate(boolean isOpen) {
        if (context == null) return;
        Intent intent = new Intent("android.intent.action.VIBRATE");
        intent.putExtra("android.intent.action.VIBRATE", isOpen);
        context.sendBroadcast(intent);
    }

    @Override
    public void onScanCompleted(Intent intent, ScanResult scanResult) {
        // A null intent is only logged, and processing continues with the extra lookup.
        checkIntent(intent);
        String value = IntentUtils.getStringExtra(intent, "EXTRA_BARCODE_DECODING_DATA");
        // success is set without inspecting the value. The decoded text goes both into the detail
        // bean and into scanResult.code.
        scanResult.success = true;
        BarcodeBean.BarcodeDetailsBean bean = new BarcodeBean.BarcodeDetailsBean();
        bean.code = value;
        scanResult.result = bean;
        scanResult.code = value;
    }

    /**
     * 开启PDA中设备在输入框出条码 1为开 0为关
     */
    public void sendBarcodeOutput(int isOpen) {
        if (context == null) return;
        Intent intent = new Intent("android.intent.action.BARCODEOUTPUT");
        // Sends the int 1 or 0, unlike the boolean extras of the beep and vibrate broadcasts.
        intent.putExtra("android.intent.action.BARCODEOUTPUT", isOpen);
        context.sendBroadcast(intent);
    }

    private void checkIntent(Intent intent) {
        if (intent == null) {
            Log.error("JINGDONGScan", "Intent is null");
        }
    }

    @Override
    public boolean isSupported() {
        return RomUtil.isJingdong();
    }


    @Override
    public BroadcastReceiver getScanReceiver() {
        return ScanHelper.createReceiver(this);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void setScanMode(IScan.ScanMode mode) {
        ScanHelper.setScanMode(this, mode);
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Paired with onActivityPause, so output is on only while an activity is in the
        // foreground.
        sendBarcodeOutput(1);
    }

    @Override
    public void onActivityPause(Activity activity) {
        sendBarcodeOutput(0);
    }

    @Override
    public void scanWithImage(String imgPath) {
        ScanHelper.scanWithImage(this, imgPath);

    }

    @Override
    public String name() {
        // Fixed identifier for this scanner implementation.
        return "NORMAL_JINGDONG";
    }


    @Override
    public void release() {

    }


    @Override
    public void enableScan(boolean enable) {

    }


    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

    @Override
    public void stop() {

    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

}
