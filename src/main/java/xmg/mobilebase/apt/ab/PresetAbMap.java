/*
 * Supplies a built-in table of boolean switches keyed by name, along with key sets and version
 * numbers, for production and for test. Every getter builds a new collection on each call, so a
 * caller can change the result without affecting later calls or other callers. The production
 * table holds fixed values with version 1012. Every test getter returns an empty collection or
 * zero.
 */
package xmg.mobilebase.apt.ab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PresetAbMap {
    private static final Set<String> uidAbKeys = new HashSet();
    private static final Set<String> mallIdAbKeys = new HashSet();
    private static final Map<String, Boolean> abMap = new HashMap();
    private static final Set<String> testUidAbKeys = new HashSet();
    private static final Set<String> testMallIdAbKeys = new HashSet();
    private static final Map<String, Boolean> testAbMap = new HashMap();
    private static long testVersion = 0;
    private static long onlineVersion = 0;

    /**
     * The only key returned is allocateWorkLocationReport, which getAbMap also lists with the
     * value true.
     */
    public static Set<String> getUidAbKeys() {
        HashSet hashSet = new HashSet();
        hashSet.add("allocateWorkLocationReport");
        return hashSet;
    }

    /**
     * No mall-id keys are preset, so the result is always an empty set.
     */
    public static Set<String> getMallIdAbKeys() {
        return new HashSet();
    }

    /**
     * A HashMap keeps no iteration order, so callers must look values up by key; get on a key
     * missing from this table returns null, not false.
     */
    public static Map<String, Boolean> getAbMap() {
        HashMap hashMap = new HashMap();
        hashMap.put("ab_enable_nova_adaptor_httpdns_57600", true);
        hashMap.put("ab_enable_nova_feature_59800", true);
        hashMap.put("ab_key_enable_cold_start_by_fetcher_465", true);
        hashMap.put("ab_nova_adaptor_enable_ipv6_59800", true);
        hashMap.put("ab_upgrade_add_last_req_internal_no_53020", false);
        hashMap.put("ab_vita_sub_component_1090", true);
        hashMap.put("apply_system_dialog_permission", true);
        hashMap.put("app_upgrade_custom_params_use_json_6050", true);
        hashMap.put("enableSystemBackInterceptor", true);
        hashMap.put("flutter.a83_platform_view_check", true);
        hashMap.put("location.background_audio_switch", true);
        hashMap.put("location.wifi_report_switch", true);
        hashMap.put("location_report_config_use_v2", false);
        hashMap.put("network.is_titan_request_api", true);
        hashMap.put("open_one_pixel_activity", true);
        hashMap.put("oppo_location_permission_check", false);
        hashMap.put("reset_webview_multiple_finger_exception", true);
        hashMap.put("show_water_mark_v2", true);
        hashMap.put("test_config_valid", false);
        hashMap.put("webview_choose_file_v2", true);
        hashMap.put("wmsReturnEnable", true);
        hashMap.put("network.use_long_link", false);
        hashMap.put("wmsRecommendedNearbyShelf", true);
        hashMap.put("enableTZDateTime", true);
        hashMap.put("network.enableAuthChallengeV2", true);
        hashMap.put("scanPageLaunchPreWarm", false);
        hashMap.put("outboundLoadingCloseScan", true);
        hashMap.put("enableKeyboardHook", false);
        hashMap.put("reportUnfinishedJpegImage", true);
        hashMap.put("appendFinishedTagForJpegImage", true);
        hashMap.put("alertIgnoreKeyboardBack", false);
        hashMap.put("yoloEventReport", true);
        hashMap.put("scan.save_scan_failed", false);
        hashMap.put("highlightPushDialog", true);
        hashMap.put("upload_scan_success", false);
        hashMap.put("show_1px_float_window", true);
        hashMap.put("force_float_window_permission_dialog", true);
        hashMap.put("scanDialogRouterParamNotEffect", true);
        hashMap.put("idata_reset_scan", false);
        hashMap.put("allocateOutboundScanTail", true);
        hashMap.put("allocateWorkLocationReport", true);
        hashMap.put("registerCodeAttendanceCodeCombineSwitch", true);
        hashMap.put("scan.delayDelete", true);
        hashMap.put("scan.idata_saveImg", false);
        hashMap.put("appCheck.executeDexHashCheck", false);
        hashMap.put("laborDeleteSuccessVoice", false);
        hashMap.put("delete_invalid_yolo", true);
        hashMap.put("imageBlockNonWhiteUrl", true);
        hashMap.put("enableTmsShowPackageInfo", true);
        hashMap.put("openScanBizSaveImage", true);
        hashMap.put("enableAbtest", true);
        hashMap.put("allocateModifyStrategy", true);
        return hashMap;
    }

    /**
     * The fixed production version, 1012, is returned as a literal on each call.
     */
    public static long getOnlineVersion() {
        return 1012;
    }

    /**
     * Test uid keys are empty, and so are the test mall-id keys below.
     */
    public static Set<String> getTestUidAbKeys() {
        return new HashSet();
    }

    public static Set<String> getTestMallIdAbKeys() {
        return new HashSet();
    }

    /**
     * An empty test table, so get on it returns null for any key.
     */
    public static Map<String, Boolean> getTestAbMap() {
        return new HashMap();
    }

    /**
     * The test version is always zero, below the production 1012.
     */
    public static long getTestVersion() {
        return 0;
    }
}
