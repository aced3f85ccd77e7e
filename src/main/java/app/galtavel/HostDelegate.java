/*
 * Declares per-host policy checks (hijack, debug, retry, CDN support, top priority, download after
 * pause-all), each accepting a null host, plus nullable accessors for a resolver, config and
 * context.
 */
package app.galtavel;

import android.content.Context;

import androidx.annotation.Nullable;

import xmg.mobilebase.iris.IrisConfig;

public interface HostDelegate {
    boolean shouldHijack(@Nullable String host);

    boolean isDebugHost(@Nullable String host);

    boolean isRetryHost(@Nullable String host);

    @Nullable HostResolver getResolver();

    @Nullable IrisConfig getConfig();

    @Nullable Context getContext();

    boolean isAllowedDownloadAfterPauseAll(@Nullable String host);

    boolean isAllowedUseTopPriority(@Nullable String host);

    boolean isHostSupportCDN(@Nullable String host);
}
