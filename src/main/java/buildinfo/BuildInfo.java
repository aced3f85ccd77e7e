package buildinfo;

import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Facts of this build that requests carry.
 */
public final class BuildInfo {

    /**
     * The internal build number, as Foundation's app tools give it; read once, after Foundation is
     * set up.
     */
    public static final long internalNo = Foundation.instance().appTools().internalNo();

    private BuildInfo() {
    }
}
