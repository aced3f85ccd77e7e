/*
 * Plays notification sounds and a fixed vibration pattern through Android system services;
 * playDefaultRingtone throttles itself through the shared lastRingtoneTime and then calls
 * playRingtone.
 */
package com.melvetor.bg.base.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.melvetor.bg.mbasic.logger.Log;

public class AudioUtil {
    private static long lastRingtoneTime;

    /**
     * Returns true once playback is started, and false when the uri or the looked-up Ringtone is
     * null.
     */
    public static boolean playRingtone(Context app, Uri uri) {
        Log.warn("AudioUtils", " playRingtone  soundOfNotification = " + uri);

        Ringtone ringtone = RingtoneManager.getRingtone(app, uri);
        if (uri != null && ringtone != null) {

            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone.play();
            Log.debug("AudioUtils", "playRingtone success");
            return true;
        } else {
            Log.error("AudioUtils", "playRingtone failed,ringtone null, soundOfNotification=%s", uri);
        }
        return false;
    }

    public static void playDefaultRingtone(Context context) {
        long now = System.currentTimeMillis();
        // Calls within 2000 ms of the last accepted one are dropped: a call at 0 plays, one at
        // 1500 does nothing, one at 2100 plays.
        if (now - lastRingtoneTime < 2000L) {
            return;
        }
        lastRingtoneTime = now;
        playRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.error("AudioUtils", "vibrator failed,(vibrator == null) = " + (vibrator == null));
        } else {
            // Repeat index -1 runs the pattern once: wait 100 ms, vibrate 200, pause 300, vibrate
            // 400.
            vibrator.vibrate(new long[]{100, 200, 300, 400}, -1);
        }
    }
}
