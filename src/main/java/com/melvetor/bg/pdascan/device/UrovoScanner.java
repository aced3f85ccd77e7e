/*
 * Wraps the device's ScanManager so barcode reads reach the app as intents, with a beep and a
 * short vibration as feedback. init builds all state: it shuts down any earlier scanner and sound
 * pool, opens the scanner, sets output mode 0, loads the beep and gets the vibrator.
 * onScanCompleted and onActivityResume use those fields, so init must run first. Image, receiver
 * and scan-mode work is handed to ScanHelper.
 */
package com.melvetor.bg.pdascan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.melvetor.bg.base.util.BuildInfoProvider;
import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.R;
import com.melvetor.bg.pdascan.ScanResult;
import com.brivavio.barcode.bean.BarcodeBean;

import java.io.File;

/**
 * Urovo scanner driven through ScanManager. Scan results arrive as intents and are parsed by
 * onScanCompleted.
 */
public class UrovoScanner implements IScan<Intent>{
    ScanManager scanManager;
    private SoundPool soundPool = null;
    private int soundId ;
    private Vibrator vibrator;

    @Override
    public void init(Context context) {
        // Tear down first so a repeated init does not leave the previous scanner open or a second
        // SoundPool holding the beep.
        close();
        scanManager = new ScanManager();
        scanManager.openScanner();
        scanManager.switchOutputMode(0);

        // One stream at most, so rapid scans never stack overlapping beeps.
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        // Loading is asynchronous, so a scan that arrives before the load finishes may play no
        // sound.
        soundId = soundPool.load(context, R.raw.beep, 1);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onScanCompleted(Intent intent, ScanResult result) {
        // Full volume on both channels, no loop, normal rate.
        soundPool.play(soundId ,1, 1, 0, 0, 1);
        vibrator.vibrate(100);

        // The length extra, not the array size, bounds the text: a 10-byte array with length 8
        // yields the first 8 bytes, and a missing length (0) yields an empty code.
        final byte[] barcode = IntentUtils.getByteArrayExtra(intent, "barcode");
        final int barcodelen = IntentUtils.getIntExtra(intent, "length",0);
        // The type byte becomes its decimal text, e.g. 3 becomes "3".
        final byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
        result.success = true;
        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
        // Decodes with the platform default charset.
        barcodeDetailsBean.code = new String(barcode, 0, barcodelen);
        result.formatType = barcodeType + "";
        result.result = barcodeDetailsBean;
        result.code = barcodeDetailsBean.code;
    }

    @Override
    public void enableScan(boolean enable) {

    }

    @Override
    public void scanWithImage(String imgFile) {
        ScanHelper.scanWithImage(this, imgFile);
    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {
        // Re-applies the output mode that init set, each time the activity resumes; scanManager is
        // null until init has run.
        scanManager.switchOutputMode(0);
    }

    @Override
    public void setScanMode(IScan.ScanMode mode) {
        ScanHelper.setScanMode(this, mode);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void release() {

    }

    // Called by init only: PdaScanManager calls release when a plugin attaches and never inits again.
    private void close() {
        // The null checks let the first init pass; the fields are not cleared here because init
        // reassigns them right after.
        if (scanManager != null) {
            scanManager.closeScanner();
        }
        if (soundPool != null) {
            soundPool.release();
        }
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
    public void stop() {

    }

    @Override
    public boolean needsImageFile() {
        return ScanHelper.needsImageFile(this);
    }

    @Override
    public boolean isSupported() {
        // Support is decided from the device build, not by probing the scanner.
        return BuildInfoProvider.isUrovo();
    }

    @Override
    public String name() {
        return "UROVO";
    }
}
