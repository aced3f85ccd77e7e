package com.brivavio.barcode.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates once as scan feedback; does nothing on a device without a vibrator.
 */
public class VibrateUtils {

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }
}
