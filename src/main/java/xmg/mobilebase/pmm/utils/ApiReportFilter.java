/*
 * isFiltered checks a URL for any configured pattern as a plain substring; there is no wildcard or
 * regex. The list loads on first use, and a config subscription made at that moment replaces it on
 * every change.
 */
package xmg.mobilebase.pmm.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import config.remote.ConfigManager;

import log.Logger;

import xmg.mobilebase.putils.JsonUtils;

/**
 * API reports whose URL contains one of the configured patterns are not reported. The list is
 * the JSON string array of config key {@link #KEY_FILTER}; it is read again when it changes.
 */
public class ApiReportFilter {
    private static final String TAG = "PMM.ApiReportFilter";
    static final String KEY_FILTER = "pmm.api-report-filter";

    /**
     * Null until the first isFiltered call, then never null again, because parse always returns a
     * list.
     */
    private static volatile List<String> filters;

    public static boolean isFiltered(@Nullable String url) {
        // An empty or null URL is never filtered.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (String filter : getFilters()) {
            // An empty pattern is skipped, since contains("") would match every URL.
            if (!TextUtils.isEmpty(filter) && url.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getFilters() {
        List<String> list = filters;
        if (list == null) {
            list = parse(ConfigManager.getInstance().getConfiguration(KEY_FILTER, ""));
            filters = list;
            ConfigManager.getInstance().subscribe(KEY_FILTER, (key, oldValue, newValue) ->
                    filters = parse(ConfigManager.getInstance().getConfiguration(KEY_FILTER, "")));
        }
        return list;
    }

    private static List<String> parse(@Nullable String json) {
        if (TextUtils.isEmpty(json)) {
            // An empty list means no URL is filtered.
            return Collections.emptyList();
        }
        try {
            List<String> list = JsonUtils.fromJsonArray(json, String.class);
            return list != null ? list : Collections.<String>emptyList();
        } catch (Throwable e) {
            Logger.error(TAG, "parse filter list throw " + e);
            return Collections.emptyList();
        }
    }
}
