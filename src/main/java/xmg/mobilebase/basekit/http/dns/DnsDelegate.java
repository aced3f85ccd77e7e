/*
 * Declares the operations a DNS resolver implementation provides: looking up a host into an
 * address list paired with an integer, excluding hosts, marking lookups failed, and reporting
 * expiry, servers, debug text and state flags.
 */
package xmg.mobilebase.basekit.http.dns;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface DnsDelegate {
    String getTag();

    boolean isHostExcluded(@NonNull String host);

    @Nullable
    Pair<List<String>, Integer> lookupHost(@NonNull String hostname, @Nullable String remoteAddress, @Nullable String logComment, @Nullable String scene);

    long getExpireTime();

    void markFailed(@NonNull String hostnameNeedClear, boolean isIpv6NetOrQueryType);

    @NonNull
    List<String> getDnsServers();

    boolean isEnabled();

    boolean isPreResolveEnabled();

    String getDebugInfo();

    boolean isForeground();
}
