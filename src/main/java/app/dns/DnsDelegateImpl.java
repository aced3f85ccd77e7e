/*
 * Implements the DnsDelegate interface by answering from the shared network config and network
 * status. The constructor takes the current NetworkConfig once. getDnsServers and isForeground
 * read that object, isEnabled follows the cached connectivity state, and getTag asks the
 * registered AppInfoProvider for its host. The rest of the methods return fixed values.
 */
package app.dns;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.netmonitor.AppInfoProvider;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;

import net.dorraro.CachedNetStatus;

import log.Logger;

import xmg.mobilebase.basekit.http.dns.DnsDelegateUtil;
import xmg.mobilebase.basekit.http.dns.DnsDelegate;

public class DnsDelegateImpl implements DnsDelegate {
    private final NetworkConfig networkConfig;

    public DnsDelegateImpl() {
        Logger.i("DnsDelegateImpl", "DnsDelegateImpl constructor");
        // The config reference is taken once here, so a different config object set on the manager
        // later is not seen by getDnsServers or isForeground.
        networkConfig = NetworkConfigManager.getInstance().getConfig();
    }

    @Override
    public String getTag() {
        // The provider is looked up on every call instead of being cached, so a listener
        // registered after construction is still used.
        AppInfoProvider appInfoProvider = NetworkConfigManager.getInstance().getListener();
        if (appInfoProvider != null) {
            return appInfoProvider.getHost();
        }
        // With no provider registered the tag is the empty string, not null.
        return "";
    }

    @Override
    public boolean isHostExcluded(@NonNull String host) {
        return false;
    }

    @Override
    @Nullable
    public Pair<List<String>, Integer> lookupHost(@NonNull String hostname, @Nullable String remoteAddress, @Nullable String logComment, @Nullable String scene) {
        return null;
    }

    @Override
    public long getExpireTime() {
        return -1;
    }

    @Override
    public void markFailed(@NonNull String hostnameNeedClear, boolean isIpv6NetOrQueryType) {

    }

    @NonNull
    @Override
    public List<String> getDnsServers() {
        // The server list comes straight from the config captured at construction.
        return networkConfig.getServerIps();
    }

    @Override
    public boolean isEnabled() {
        // Enablement follows the cached connectivity flag, so while the device is offline this
        // reports disabled.
        return CachedNetStatus.getInstance().isConnected();
    }

    @Override
    public boolean isPreResolveEnabled() {
        return true;
    }

    @Override
    public String getDebugInfo() {
        // The debug text is whatever name the library utility derives for this instance.
        return DnsDelegateUtil.getDelegateName(this);
    }

    @Override
    public boolean isForeground() {
        return networkConfig.isForeground();
    }


}
