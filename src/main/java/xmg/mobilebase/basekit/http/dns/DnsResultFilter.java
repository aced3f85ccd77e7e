/*
 * One DnsFilterManager chain step: given provider type, hostname and current addresses, returns
 * the list passed to the next step, or null.
 */
package xmg.mobilebase.basekit.http.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.nova.dns.HttpDns;

public interface DnsResultFilter {
    @Nullable
    List<String> filter(@NonNull HttpDns.HostIPMapType provider, @NonNull String hostname, @NonNull List<String> hostAddr);
}
