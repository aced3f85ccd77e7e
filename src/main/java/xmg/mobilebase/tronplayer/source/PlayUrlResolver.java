/*
 * Turns a play URL into the address actually used. When a flow-control switch, read once at class
 * load with a default of true, is on, it runs the URL through a storage transform. It falls back
 * to the input whenever the transform yields null or an empty string.
 */
package xmg.mobilebase.tronplayer.source;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import xmg.mobilebase.media_core_api.AVCommonShell;
import xmg.mobilebase.media_core_api.FlowControlShell;

public class PlayUrlResolver {
    private static boolean storageApiCheck = FlowControlShell.getInstance().isFlowControl("ab_enable_storage_api_check_5590", true);

    public PlayUrlResolver() {
    }

    private String resolveStorageUrl(String path) {
        return storageApiCheck ? AVCommonShell.getInstance().transform(path) : path;
    }

    @Nullable
    public String getResolvedUrl(@Nullable String url) {
        String realUrl = resolveStorageUrl(url);
        // For example, if the transform returns "", the caller gets the original url back.
        return !TextUtils.isEmpty(realUrl) ? realUrl : url;
    }
}
