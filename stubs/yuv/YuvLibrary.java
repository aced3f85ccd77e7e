package yuv;

/**
 * Stand-in for the YUV conversion library of the maker's prebuilt AV SDK (yuv.YuvLibrary, a JNI
 * wrapper around its native libyuv build). The native library is not part of this build, so
 * loading it fails as on a device without it.
 */
public class YuvLibrary {
    public static boolean load() {
        return false;
    }
}
