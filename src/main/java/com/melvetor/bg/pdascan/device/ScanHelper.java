/*
 * Holds static default behaviours that adapters delegate to. Most are empty. getSaveDir returns
 * IScan.SAVE_DIR, needsImageFile returns false, and createReceiver builds a ScanReceiver.
 */
package com.melvetor.bg.pdascan.device;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;

import com.melvetor.bg.pdascan.ScanReceiver;

import java.io.File;

public final class ScanHelper<T> {

    /**
     * Returns a new receiver on every call, so each caller registers and unregisters its own
     * instance.
     */
    public static BroadcastReceiver createReceiver(IScan scan){
        return new ScanReceiver();
    }

    public static File getSaveDir(IScan scan){
        return IScan.SAVE_DIR;
    }

    public static void prepare(IScan scan){
    }

    public static void resetScan(IScan scan){
    }

    public static void updateSaveImgType(IScan scan){

    }

    public static void scanWithImage(IScan scan,String path){

    }

    public static boolean needsImageFile(IScan scan){
        return false;
    }

    public static void setScanMode(IScan scan,@NonNull IScan.ScanMode mode){

    }
}
