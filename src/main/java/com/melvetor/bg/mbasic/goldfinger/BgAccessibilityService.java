package com.melvetor.bg.mbasic.goldfinger;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * The accessibility service the keep-alive assistant acts through: while the user has it switched
 * on, the assistant's clicks, scrolls and back presses go to the window in front
 * (getRootInActiveWindow, performGlobalAction).
 */
public class BgAccessibilityService extends AccessibilityService {
    private static final String TAG = "GoldFinger_Service";

    private static volatile BgAccessibilityService instance;

    /**
     * Width and height of the cover the assistant lays over the screen while it works:
     * ViewGroup.LayoutParams.MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private static volatile int coverSize = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * The connected service, or null while the user has not switched it on.
     */
    @Nullable
    public static BgAccessibilityService getInstance() {
        return instance;
    }

    public static void setCoverSize(int size) {
        Log.info(TAG, "setCoverSize %s", size);
        coverSize = size;
    }

    public static int getCoverSize() {
        return coverSize;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.info(TAG, "onServiceConnected");
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.info(TAG, "onUnbind");
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // the assistant reads the active window when it acts; events need no handling
    }

    @Override
    public void onInterrupt() {
        Log.info(TAG, "onInterrupt");
    }
}
