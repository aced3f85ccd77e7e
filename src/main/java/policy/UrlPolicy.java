package policy;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.cdn3.UrlUtils2;

import cdn2.CdnConfigManager;

import checker.DefaultFallbackResolver;
import checker.FallbackResolver;

import iputil.IpUtils;

import xmg.mobilebase.cdn.model.CdnTotalStrategy;
import xmg.mobilebase.cdn.model.ExceptionCodeStrategy;
import xmg.mobilebase.cdn.model.RedirectModel;
import xmg.mobilebase.cdn.model.RetryInfo;

/**
 * What a failed CDN fetch does next, by its error code and the code lists of the CDN config:
 * downgrade to another domain, switch to http, retry once, retry without the query, go back to the
 * redirect domain, or give up.
 */
public final class UrlPolicy {
    static final int DEFAULT_RETRY_LIMIT = 3;
    private static final FallbackResolver fallbackResolver = new DefaultFallbackResolver();

    private UrlPolicy() {
    }

    public static FallbackResolver getFallbackResolver() {
        return fallbackResolver;
    }

    public static boolean isIpHost(@Nullable String host) {
        return IpUtils.isIp(host);
    }

    public static boolean isIgnoredCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getIgnoreCodeList(), code);
    }

    public static boolean isDowngradeCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getDowngradeCodeList(), code);
    }

    public static boolean isSwitchHttpCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getUseHttpCodeList(), code);
    }

    public static boolean isOneTimeCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getJustRetryCodeList(), code);
    }

    public static boolean isRemoveQueryCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getRemoveQueryCodeList(), code);
    }

    /**
     * Codes of a WAP-APN proxy: the chosen domain is left for the redirect domain.
     */
    public static boolean isRedirectCode(int code) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        return strategy != null && contains(strategy.getApnWapCodeList(), code);
    }

    public static int defaultRetryLimit(@Nullable String host) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        RetryInfo retryInfo = strategy != null ? strategy.getRetryInfo() : null;
        if (retryInfo != null) {
            Map<String, Integer> perDomain = retryInfo.getDomainRetryCount();
            Integer count = perDomain != null && host != null ? perDomain.get(host) : null;
            if (count != null && count > 0) {
                return count;
            }
            if (retryInfo.getDefaultRetryCount() > 0) {
                return retryInfo.getDefaultRetryCount();
            }
        }
        return DEFAULT_RETRY_LIMIT;
    }

    /**
     * The URL with the host replaced by the target of the route strategy that matches it; the URL
     * unchanged when none matches.
     */
    @NonNull
    public static String replaceHost(@NonNull String host, @NonNull String url) {
        String target = routeOf(host);
        return target != null ? replaceUrlHost(url, host, target) : url;
    }

    @Nullable
    public static String routeOf(@NonNull String host) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<RedirectModel> routes = strategy != null ? strategy.getRouteStrategy() : null;
        if (routes == null) {
            return null;
        }
        for (RedirectModel route : routes) {
            if (route == null || TextUtils.isEmpty(route.getFrom()) || TextUtils.isEmpty(route.getTo())) {
                continue;
            }
            boolean match = route.getMatchType() == 1 ? Pattern.matches(route.getFrom(), host) : route.getFrom().equals(host);
            if (match) {
                return route.getTo();
            }
        }
        return null;
    }

    /**
     * Replaces the host part (first occurrence after the scheme) of the URL.
     */
    @NonNull
    public static String replaceUrlHost(@NonNull String url, @NonNull String oldHost, @NonNull String newHost) {
        String currentHost = UrlUtils2.getHost(url);
        if (TextUtils.isEmpty(currentHost) || !currentHost.equals(oldHost)) {
            return url;
        }
        int index = url.indexOf(oldHost);
        return url.substring(0, index) + newHost + url.substring(index + oldHost.length());
    }

    private static boolean contains(@Nullable List<Integer> codes, int code) {
        return codes != null && codes.contains(code);
    }
}
