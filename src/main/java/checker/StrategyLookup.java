package checker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cdn2.CdnConfigManager;

import xmg.mobilebase.cdn.model.Backup;
import xmg.mobilebase.cdn.model.CdnFirm;
import xmg.mobilebase.cdn.model.CdnTotalStrategy;
import xmg.mobilebase.cdn.model.IpDowngradeAddress;

/**
 * Finds the entries of the CDN strategy config that belong to a domain.
 */
final class StrategyLookup {
    private StrategyLookup() {
    }

    @Nullable
    static CdnFirm firmOf(@NonNull String host, @Nullable String businessType) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<CdnFirm> list = strategy != null ? strategy.getCdnFirmStrategy() : null;
        if (list != null) {
            for (CdnFirm firm : list) {
                if (firm != null && host.equals(firm.getDomain()) && firm.appliesTo(businessType)
                        && !firm.getCdnFirmDomainList().isEmpty()) {
                    return firm;
                }
            }
        }
        return null;
    }

    @Nullable
    static Backup backupOf(@NonNull String host) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<Backup> list = strategy != null ? strategy.getBackupStrategy() : null;
        if (list != null) {
            for (Backup backup : list) {
                if (backup != null && host.equals(backup.getDomain()) && !backup.getBackupDomainList().isEmpty()) {
                    return backup;
                }
            }
        }
        return null;
    }

    @NonNull
    static List<String> ipsOf(@NonNull String host) {
        List<String> result = new ArrayList<>();
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<IpDowngradeAddress> list = strategy != null ? strategy.getIpStrategy() : null;
        if (list != null) {
            for (IpDowngradeAddress address : list) {
                Map<String, List<String>> map = address != null ? address.getIpMap() : null;
                List<String> ips = map != null ? map.get(host) : null;
                if (ips != null) {
                    result.addAll(ips);
                }
            }
        }
        return result;
    }
}
