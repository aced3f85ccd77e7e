/*
 * Loads the native audio_engine library on demand and caches success in a static flag, so callers
 * can call loadEngine as often as they like and only the first successful call does the work.
 */
package audio;

import android.util.Log;

import log.Logger;

public class AudioEngine {
    public static Class<? extends AudioEngineObserver> engineClass;

    private static volatile boolean loaded;

    public static boolean loadEngine() {
        // The class lock stops concurrent callers from loading twice, and a failed load leaves the
        // flag false so that the next call tries again.
        synchronized (AudioEngine.class) {
            if (!loaded) {
                try {
                    System.loadLibrary("audio_engine");
                    loaded = true;
                    Logger.i("audio_engine_spm", "audio engine load success");
                } catch (Throwable e) {
                    loaded = false;
                    Logger.r("audio_engine_spm", Log.getStackTraceString(e));
                    Logger.i("audio_engine_spm", "audio engine load fail");
                }
            }

            return loaded;
        }
    }
}
