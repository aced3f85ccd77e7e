package com.melvetor.bg.flutterplugin.native_view.scan.cache;

import android.view.View;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Keeps the display of the scan platform view while one exists: that view holds the bound camera,
 * so CameraPreInitManager leaves the camera alone while hasCachedVirtualDisplay is true.
 */
public class PlatformScanCacheManager {
    private static final String TAG = "ScanCacheManager";

    private static final PlatformScanCacheManager INSTANCE = new PlatformScanCacheManager();

    private View cachedDisplay;

    public static PlatformScanCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean hasCachedVirtualDisplay() {
        return cachedDisplay != null;
    }

    public synchronized void cacheVirtualDisplay(View display) {
        Log.info(TAG, "cache virtualDisplay " + (display != null ? display.hashCode() : "null"));
        cachedDisplay = display;
    }

    /**
     * Drops the display only when it is the one cached, so an older view's dispose cannot drop a
     * newer view's display.
     */
    public synchronized void releaseVirtualDisplay(View display) {
        if (cachedDisplay == display) {
            Log.info(TAG, "release virtualDisplay");
            cachedDisplay = null;
        }
    }
}
