/*
 * Holds one static int, which the static initializer sets to 0 through reset.
 */
package xmg.mobilebase.patch_build_info;

public class PatchBuildInfo {

    static {
        reset();
    }

    public static int value;

    private static void reset() {
        int patchBuildInfo;
        patchBuildInfo = 0;
        value = patchBuildInfo;
    }
}
