package com.tencent.tinker.lib.tinker;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

/**
 * Stand-in for Tinker's TinkerApplicationHelper (Tinker hot patching is not served): answers from
 * the load result the loader application recorded, which here is always "no patch".
 */
public class TinkerApplicationHelper {
    public static boolean isTinkerLoadSuccess(ApplicationLike applicationLike) {
        if (applicationLike == null) {
            return false;
        }
        return ShareIntentUtil.getIntentReturnCode(applicationLike.getTinkerResultIntent()) == ShareIntentUtil.LOAD_OK;
    }
}
