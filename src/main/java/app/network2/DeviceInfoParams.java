/*
 * Collects device and app-state fields into a map of strings: the platform, a new random id, the
 * foreground state, a low-end flag based on SDK level, the default locale's language name and
 * 64-bit ABI support.
 */
package app.network2;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import xmg.mobilebase.event.entity.Event;
import xmg.mobilebase.putils.StringUtils;

import app.config6.AppContext;

import app.monitor.ForegroundUtils;

public class DeviceInfoParams {
    public static Map<String, String> buildCommonParams(String logId, Event event) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "Android");
        params.put("log_id", StringUtils.randomUuid());
        params.put("is_foreground", String.valueOf(ForegroundUtils.isForeground(AppContext.getContext(), true)));
        params.put("is_low_end_device", String.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.N));
        params.put("os_language", Locale.getDefault().getDisplayLanguage());
        String[] abis = Build.SUPPORTED_64_BIT_ABIS;
        // Counts as 64-bit support only when the ABI array is non-null and non-empty and its first
        // entry is not empty.
        params.put("is_support_64_bit", String.valueOf(abis != null && abis.length > 0 && !TextUtils.isEmpty(abis[0])));
        return params;
    }
}
