package xmg.mobilebase.common_upgrade;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

/**
 * The host of the upgrade API (check, report), as the app's domain settings give it.
 */
public final class UpgradeHostProvider {
    private UpgradeHostProvider() {
    }

    @NonNull
    public static String getHost() {
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        String host = domainApi != null ? domainApi.getDomain(DomainType.UPGRADE_API) : null;
        return host != null ? host : "";
    }
}
