package xmg.mobilebase.sargeras;

/**
 * Stand-in for the availability check of the maker's prebuilt video editor SDK (sargeras, a Java
 * front over its native engine). The native engine is not part of this build, so the editor is
 * reported unavailable and callers take their own fallback.
 */
public class SargerasChecker {
    public static boolean isAvailable() {
        return false;
    }
}
