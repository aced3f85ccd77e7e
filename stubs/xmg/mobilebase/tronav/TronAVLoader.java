package xmg.mobilebase.tronav;

/**
 * Stand-in for the Tron AV loader of the maker's prebuilt AV SDK (loads its native FFmpeg build).
 * The native library is not part of this build, so loading it fails as on a device without it.
 */
public class TronAVLoader {
    public static boolean loadFfmpeg() {
        return false;
    }
}
