package xmg.mobilebase.audioenginesdk;

/**
 * Stand-in for the library loader of the maker's prebuilt audio engine SDK
 * (xmg.mobilebase.audioenginesdk.AudioEngineAPI, which loads its native audio_engine library).
 * The native library is not part of this build, so loading fails as on a device without it and
 * the engine reports itself not loaded.
 */
public class AudioEngineAPI {
    public static boolean loadLibrariesOnce(Object libraryLoader) {
        return false;
    }

    public static boolean isAudioEngineSoLoaded() {
        return false;
    }
}
