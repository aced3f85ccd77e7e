package xmg.mobilebase.common_upgrade;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

/**
 * The base URL (scheme and host) of the upgrade API (check, report), as the app's domain settings
 * give it.
 */
public final class UpgradeHostProvider {
    private UpgradeHostProvider() {
    }

    @NonNull
    public static String getHost() {
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        String host = domainApi != null ? domainApi.getDomain(DomainType.UPGRADE_API) : null;
        if (host == null) {
            return "";
        }
        // Callers append the path: a domain without its scheme is served over https.
        return host.contains("://") ? host : "https://" + host;
    }
}
