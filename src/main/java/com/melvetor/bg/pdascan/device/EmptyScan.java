/*
 * Provides an IScan with no scanner behind it. Lifecycle, enable and pause/resume calls do
 * nothing, and the rest delegate to ScanHelper's defaults. It always reports itself as supported,
 * under the name "EMPTY".
 */
package com.melvetor.bg.pdascan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.annotation.NonNull;

import com.melvetor.bg.pdascan.ScanResult;

import java.io.File;

public class EmptyScan implements IScan<Void>{
    @Override
    public void init(Context context) {

    }

    @Override
    public void release() {

    }


    @Override
    public void enableScan(boolean enable) {

    }

    @Override
    public void scanWithImage(String imgPath) {
        // ScanHelper.scanWithImage is empty, so no result is ever produced for the image.
        ScanHelper.scanWithImage(this,imgPath);
    }

    @Override
    public void onActivityPause(Activity activity) {

    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void setScanMode(@NonNull ScanMode mode) {
        ScanHelper.setScanMode(this,mode);
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        return null;
    }

    @Override
    public void onScanCompleted(Void scanResult, ScanResult result) {

    }

    @Override
    public boolean needsImageFile() {
        // Delegates to ScanHelper, which returns false.
        return ScanHelper.needsImageFile(this);
    }

    @Override
    public boolean isSupported() {
        // Unconditionally true, unlike device adapters that check the ROM or a service.
        return true;
    }

    @Override
    public String name() {
        return "EMPTY";
    }

    @Override
    public void stop() {

    }
}
