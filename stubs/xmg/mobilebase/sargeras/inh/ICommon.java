package xmg.mobilebase.sargeras.inh;

/**
 * Stand-in for the common entry points of the maker's prebuilt video editor SDK (sargeras). The
 * temp directory is owned by its native engine, which is not part of this build, so there is
 * none (null).
 */
public class ICommon {
    public static Object applicationTempDirPath() {
        return null;
    }
}
