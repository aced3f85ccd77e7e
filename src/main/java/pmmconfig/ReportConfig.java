/*
 * Holds one parsed Settings snapshot, built on the first getInstance and rebuilt whenever
 * ConfigManager reports a change to the key. Each getter reads that snapshot once and falls back
 * to its own default when the snapshot, or the field it needs, is missing.
 */
package pmmconfig;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import config.remote.ConfigManager;

import log.Logger;

import xmg.mobilebase.pmm.interceptor.PMMInterceptorType;
import xmg.mobilebase.putils.JsonUtils;

/**
 * PMM report settings from config key {@link #KEY_REPORT_CONFIG} (JSON, read again when it
 * changes): the longest tag/extra value, the ids that may be reported while in background, and
 * the interceptors switched off.
 */
public class ReportConfig {
    private static final String TAG = "PMM.ReportConfig";
    static final String KEY_REPORT_CONFIG = "pmm.pmm-report-config";
    static final int DEFAULT_MAX_VALUE_LENGTH = 1024;

    private static volatile ReportConfig instance;

    /**
     * Replaced whole by the change listener on whichever thread ConfigManager calls it; volatile
     * makes the new snapshot visible to readers, and null means no usable config.
     */
    private volatile Settings settings;

    private ReportConfig() {
        settings = parse(ConfigManager.getInstance().getConfiguration(KEY_REPORT_CONFIG, ""));
        // The listener ignores oldValue and newValue and reads the key again from ConfigManager.
        ConfigManager.getInstance().subscribe(KEY_REPORT_CONFIG, (key, oldValue, newValue) ->
                settings = parse(ConfigManager.getInstance().getConfiguration(KEY_REPORT_CONFIG, "")));
    }

    public static ReportConfig getInstance() {
        if (instance == null) {
            synchronized (ReportConfig.class) {
                if (instance == null) {
                    instance = new ReportConfig();
                }
            }
        }
        return instance;
    }

    public int getMaxValueLength() {
        // Read once into a local so every check and the result come from the same snapshot even if
        // the listener swaps it in between.
        Settings s = settings;
        // Missing, zero or negative gives 1024: 0 returns 1024, 2048 returns 2048.
        return s != null && s.maxValueLength != null && s.maxValueLength > 0 ? s.maxValueLength : DEFAULT_MAX_VALUE_LENGTH;
    }

    public boolean isBackgroundAllowed(@Nullable String idRawValue) {
        Settings s = settings;
        // Without config or an allow list nothing is allowed in background; the id must equal an
        // entry exactly.
        return s != null && s.backgroundAllowList != null && idRawValue != null && s.backgroundAllowList.contains(idRawValue);
    }

    public boolean isInterceptorEnabled(@Nullable PMMInterceptorType type) {
        if (type == null) {
            return false;
        }
        Settings s = settings;
        // The opposite default: without config or a disabled list every interceptor is on, and one
        // is off only when its getValue() is in the list.
        return s == null || s.disabledInterceptors == null || !s.disabledInterceptors.contains(type.getValue());
    }

    @Nullable
    private static Settings parse(@Nullable String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JsonUtils.fromJson(json, Settings.class);
        } catch (Throwable e) {
            Logger.error(TAG, "parse report config throw " + e);
            return null;
        }
    }

    @Keep
    static class Settings {
        @SerializedName("maxValueLength")
        Integer maxValueLength;

        @SerializedName("backgroundAllowList")
        List<String> backgroundAllowList;

        @SerializedName("disabledInterceptors")
        List<String> disabledInterceptors;
    }
}
