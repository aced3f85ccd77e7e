// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): Scanner, the
// handle on the device's scan engine. This machine has no scan engine: open() fails, so no scan, image or
// callback ever comes; parameters are kept as set.
package com.brivavio.scanner;

import android.graphics.Point;
import android.util.SparseIntArray;

public class Scanner {
    public interface StatusCallBack {
        void onStatus(int status, int value);
    }

    public interface VideoCallBack {
        void onVideo(int status, int value, byte[] bytes);
    }

    public interface DecodeInfoCallBack {
        void onDecodeInfo(DecodeInfo info);
    }

    private final SparseIntArray params = new SparseIntArray();

    Scanner() {
    }

    /** False: there is no scan engine to open. */
    public boolean open() {
        return false;
    }

    public void close() {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void startVideo(int timeoutMs) {
    }

    public void stopVideo() {
    }

    public int setParams(int key, int value) {
        params.put(key, value);
        return 0;
    }

    public int getParams(int key) {
        return params.get(key, -1);
    }

    public SparseIntArray getAllParams() {
        return params.clone();
    }

    public byte[] getLastImage() {
        return null;
    }

    public byte[] getLastImageByType(int type) {
        return null;
    }

    public Point[] getBarcodeBoundsInLastImage() {
        return null;
    }

    public void setStatusCallBack(StatusCallBack callBack) {
    }

    public void setVideoCallBack(VideoCallBack callBack) {
    }

    public void setDecodeInfoCallBack(DecodeInfoCallBack callBack) {
    }
}
