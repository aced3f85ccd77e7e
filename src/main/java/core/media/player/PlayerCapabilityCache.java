/*
 * Holds player capability flags in two separate places: three in-memory atomic flags that start
 * false and are read and set through static accessors, and persistent values stored through a
 * shared key-value shell under this class's tag. Persistent capability lookups default to false,
 * and the player version defaults to a fixed string when nothing is stored.
 */
package core.media.player;

import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;

import xmg.mobilebase.media_core_api.AVCommonShell;

public class PlayerCapabilityCache {
    private static final String TAG = "PlayerCapabilityCache";
    /**
     * In-memory only; these flags are never written to or read from the persistent store, so each
     * new process starts with them false.
     */
    private static AtomicBoolean supportRtmp = new AtomicBoolean(false);
    private static AtomicBoolean supportMP3 = new AtomicBoolean(false);
    private static AtomicBoolean supportPCM = new AtomicBoolean(false);
    public static String PLAYER_VERSION = "player_version";
    private static String DEFAULT_VERSION = "1.0.3";


    public static void setMMKVCapability(String key, boolean state) {
        Logger.i(TAG, "setMMKVCapability: " + key + " is " + state);

        AVCommonShell.getInstance()
                .setFlag(TAG, key, state);
    }

    public static void setMMKVPlayerVersion(String key, String value) {
        Logger.i(TAG, "setMMKVPlayerVersion: " + value);
        AVCommonShell.getInstance().put(TAG, key, value);
    }

    public static Boolean getMMKVCapability(String key) {
        return AVCommonShell.getInstance().getBoolean(TAG, key, false);
    }

    /**
     * Reads only the fixed PLAYER_VERSION key, while the setter accepts any key, so only writes
     * under that key are seen here.
     */
    public static String getMMKVPlayerVersion() {
        return AVCommonShell.getInstance().getStringValue(TAG, PLAYER_VERSION, DEFAULT_VERSION);
    }

    public static boolean isSupportMP3() {
        return supportMP3.get();
    }

    public static boolean isSupportPCM() {
        return supportPCM.get();
    }

    public static boolean isSupportRtmp() {
        return supportRtmp.get();
    }

    public static void setSupportMP3(boolean support) {
        supportMP3.set(support);
    }

    public static void setSupportPCM(boolean support) {
        supportPCM.set(support);
    }

    public static void setSupportRtmp(boolean support) {
        supportRtmp.set(support);
    }
}
