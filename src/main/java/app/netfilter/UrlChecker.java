package app.netfilter;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.network.model.CallCheckConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.netmonitor.NetworkConfig;
import app.report2.ErrorReporter2;
import log.Logger;

/**
 * Checks request urls against the app's call-check config (NetworkApi.init hands it over):
 * - a url is allowed when its host is on the domain white list (an entry starting with "." also
 *   allows every sub-domain), its IP literal is on the IP white list, or its path starts with a
 *   white-listed path; a host or IP on a black list is never allowed. With no config, or empty
 *   white lists, every url is allowed.
 * - the black list of paths (setBlackList) keeps those api paths off the Titan long link.
 * The ip argument is the address the url was resolved to, when the caller knows it ("" if not).
 */
public final class UrlChecker {

    private static final String TAG = "UrlChecker";

    private static final String SCENE_TITAN = "titan";

    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    @Nullable
    private static volatile CallCheckConfig checkConfig;

    @NonNull
    private static volatile List<String> blackList = new ArrayList<>();

    private UrlChecker() {
    }

    public static void init(@Nullable NetworkConfig config) {
        checkConfig = config != null ? config.getCallCheckConfig() : null;
    }

    public static void setBlackList(@Nullable List<String> paths) {
        blackList = paths != null ? new ArrayList<>(paths) : new ArrayList<String>();
    }

    /**
     * True when the request must not go out on this scene: over Titan a black-listed path, over
     * any other scene a url the call-check config does not allow.
     */
    public static boolean isBlocked(@Nullable String url, @Nullable String ip, @NonNull String scene) {
        boolean blocked;
        if (SCENE_TITAN.equals(scene)) {
            blocked = startsWithAny(pathOf(url), blackList);
        } else {
            blocked = !isAllowed(url, ip);
        }
        if (blocked) {
            Logger.w(TAG, "blocked on %s: %s", scene, url);
        }
        return blocked;
    }

    /**
     * True when the url is one the call-check config does not allow.
     */
    public static boolean matches(@Nullable String url, @Nullable String ip, @NonNull String scene) {
        return !isAllowed(url, ip);
    }

    /**
     * Reports a url the call-check config does not allow, with the scene it was seen on.
     */
    public static void check(@Nullable String url, @Nullable String ip, @NonNull String scene) {
        if (!isAllowed(url, ip)) {
            report(url, ip, scene);
        }
    }

    public static void onRequestEnd(@Nullable String url, @Nullable String ip) {
        check(url, ip, "request_end");
    }

    static boolean isAllowed(@Nullable String url, @Nullable String ip) {
        CallCheckConfig config = checkConfig;
        if (config == null || TextUtils.isEmpty(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost() != null ? uri.getHost() : "";
        String path = uri.getPath() != null ? uri.getPath() : "";
        String address = !TextUtils.isEmpty(ip) ? ip : (IPV4.matcher(host).matches() ? host : "");

        if (containsHost(config.domainBlackList, host)
                || (!TextUtils.isEmpty(address) && contains(config.ipBlackList, address))) {
            return false;
        }
        if (isEmpty(config.domainWhiteList) && isEmpty(config.ipWhiteList) && isEmpty(config.pathWhiteList)) {
            return true;
        }
        return containsHost(config.domainWhiteList, host)
                || (!TextUtils.isEmpty(address) && contains(config.ipWhiteList, address))
                || startsWithAny(path, config.pathWhiteList)
                || startsWithAny(path, config.domainWhiteList);
    }

    private static void report(@Nullable String url, @Nullable String ip, @NonNull String scene) {
        Logger.w(TAG, "url not in call-check white list, scene=%s url=%s", scene, url);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("url", String.valueOf(url));
        extras.put("ip", String.valueOf(ip));
        extras.put("scene", scene);
        ErrorReporter2.reportErrorWithExtras("url_check_" + scene, "url not in white list", extras, new HashMap<String, Long>());
    }

    @NonNull
    private static String pathOf(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = Uri.parse(url).getPath();
        return path != null ? path : "";
    }

    /**
     * Entries may be bare hosts, ".suffix" hosts or full urls; path entries ("/...") are skipped.
     */
    private static boolean containsHost(@Nullable List<String> entries, @NonNull String host) {
        if (entries == null || TextUtils.isEmpty(host)) {
            return false;
        }
        for (String entry : entries) {
            if (TextUtils.isEmpty(entry) || entry.startsWith("/")) {
                continue;
            }
            String listed = entry.contains("://") ? Uri.parse(entry).getHost() : entry;
            if (TextUtils.isEmpty(listed)) {
                continue;
            }
            if (listed.startsWith(".") ? (host.endsWith(listed) || host.equals(listed.substring(1))) : host.equals(listed)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(@NonNull String path, @Nullable List<String> prefixes) {
        if (prefixes == null || TextUtils.isEmpty(path)) {
            return false;
        }
        for (String prefix : prefixes) {
            if (!TextUtils.isEmpty(prefix) && prefix.startsWith("/") && path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(@Nullable List<String> list, @NonNull String value) {
        return list != null && list.contains(value);
    }

    private static boolean isEmpty(@Nullable List<String> list) {
        return list == null || list.isEmpty();
    }
}
