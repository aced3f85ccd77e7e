/*
 * Holds the native entry that returns an audio engine handle; building an instance first makes
 * sure the engine libraries are loaded.
 */
package xmg.mobilebase.audioenginesdk.enginesession;

import log.Logger;

import xmg.mobilebase.audioenginesdk.AudioEngineAPI;

public class AudioEngineSessionCPP {
    private static String logTag = "audio_engine_aeCpp";

    public AudioEngineSessionCPP() {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger.i(logTag, "audio engine session create");
    }

    private static native long JNIGetAEHandler();
}
