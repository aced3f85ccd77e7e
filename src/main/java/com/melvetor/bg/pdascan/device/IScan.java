/*
 * Defines the contract every scanner adapter implements: lifecycle, activity pause and resume
 * hooks, enabling scanning, scanning from an image, image-saving setup, and capability checks. T
 * is the adapter's own raw result type, which onScanCompleted receives next to the shared
 * ScanResult.
 */
package com.melvetor.bg.pdascan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.melvetor.bg.pdascan.ScanResult;

import java.io.File;

public interface IScan<T> {

    /**
     * Shared save directory on external storage, returned by ScanHelper.getSaveDir.
     */
    File SAVE_DIR = new File(Environment.getExternalStorageDirectory(), "maicaimendianduan");


    void init(Context context);

    void release();

    void stop();

    void enableScan(boolean enable);

    void scanWithImage(String imgPath);

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void setScanMode(@NonNull ScanMode mode);

    void prepare();

    void updateSaveImgType();

    File getSaveDir();

    BroadcastReceiver getScanReceiver();

    /**
     * Receives the adapter's raw result together with the parsed ScanResult.
     */
    void onScanCompleted(T scanResult, ScanResult result);

    boolean needsImageFile();

    boolean isSupported();

    String name();

    enum ScanMode{
        SCAN_MODE_DECODE,
        SCAN_MODE_PIC;
    }
}
