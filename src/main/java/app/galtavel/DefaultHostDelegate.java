package app.galtavel;

import androidx.annotation.Nullable;

import xmg.mobilebase.iris.IrisConfig;

/**
 * Hijacks every host, including null. It flags none as a debug or retry host and gives no config;
 * no host may download after a pause-all, use the top priority or go through the CDN.
 */
public abstract class DefaultHostDelegate implements HostDelegate {
    @Override
    public boolean shouldHijack(@Nullable String host) {
        return true;
    }

    @Override
    public boolean isDebugHost(@Nullable String host) {
        return false;
    }

    @Override
    public boolean isRetryHost(@Nullable String host) {
        return false;
    }

    @Nullable
    @Override
    public IrisConfig getConfig() {
        return null;
    }

    @Override
    public boolean isAllowedDownloadAfterPauseAll(@Nullable String host) {
        return false;
    }

    @Override
    public boolean isAllowedUseTopPriority(@Nullable String host) {
        return false;
    }

    @Override
    public boolean isHostSupportCDN(@Nullable String host) {
        return false;
    }
}
