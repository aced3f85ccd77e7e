package cdn2;

import android.text.TextUtils;

import java.util.List;

import errors.ExceptionUtil;
import xmg.mobilebase.cdn.model.CdnTotalStrategy;
import xmg.mobilebase.cdn.model.ExceptionCodeStrategy;

/**
 * When FetcherRecordManager disables a domain, probes it again, or closes connections to it: the
 * thresholds of the CDN strategy ("domain_ban_threshold", "domain_detect_threshold"; 3 when unset)
 * and the code lists of the exception-code strategy.
 */
final class DomainPolicy {

    private static final int DEFAULT_THRESHOLD = 3;

    private DomainPolicy() {
    }

    static boolean isIgnoredDomain(String domain) {
        return TextUtils.isEmpty(domain);
    }

    static boolean isDowngradeCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        List<Integer> codes = strategy != null ? strategy.getDowngradeCodeList() : null;
        return codes != null && codes.contains(code);
    }

    /**
     * A connection that could not be made or was cut.
     */
    static boolean isConnectiveFailCode(int code) {
        return code == ExceptionUtil.CODE_CONNECT || code == ExceptionUtil.CODE_CONNECTION_RESET;
    }

    /**
     * Failures with a downgrade code before the domain is disabled.
     */
    static int getDowngradeThreshold() {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        return orDefault(strategy != null ? strategy.getFailedCountThreshold() : 0);
    }

    /**
     * Calls on a disabled domain before it is probed again.
     */
    static int getUpgradeThreshold() {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        return orDefault(strategy != null ? strategy.getDowngradeCountThreshold() : 0);
    }

    /**
     * Connection failures before connections to the domain are closed.
     */
    static int getConnectiveThreshold() {
        return getDowngradeThreshold();
    }

    private static int orDefault(int threshold) {
        return threshold > 0 ? threshold : DEFAULT_THRESHOLD;
    }
}
