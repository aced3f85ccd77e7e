/*
 * Keeps the current page details of the main process and shares them with other processes through
 * SharedPreferences. updatePageInfo, driven by the CommonInfo lifecycle callbacks, merges the
 * provider's current page map into cachedPageInfo, stamps it with pid and foreground state, and
 * persists it as JSON. Readers match stored snapshots by pid, so data from a process that is no
 * longer running is rejected.
 */
package apm.info;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics2.DeviceInfoUtil;
import xmg.mobilebase.putils.JsonUtils;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

class PageInfo {
	/**
	 * Guarded by synchronizing on the map itself. Keys from earlier pages stay until a later page
	 * map overwrites them.
	 */
	private static Map<String, String> cachedPageInfo = new HashMap<>();
	/**
	 * Loaded once, before the first update overwrites the stored entry, so it holds what an
	 * earlier process saved.
	 */
	private static Map<String, String> pageInfoMap;
	private static volatile boolean initialized;

	public static final String LAST_PAGE_INFO_KEY = "lastPageInfo_583";
	private static final String TAG = "Papm.Page";

	/**
	 * Returns "" rather than null when no page has set lastPageUrl.
	 */
	@Nullable
	static String getLastPageUrl() {
		if (cachedPageInfo == null) {
			return "";
		}
		synchronized (cachedPageInfo) {
			if (!cachedPageInfo.containsKey("lastPageUrl")) {
				return "";
			}
			return cachedPageInfo.get("lastPageUrl");
		}
	}

	/**
	 * The main process returns the live cachedPageInfo itself after refreshing foreground. Other
	 * processes read only when CommonInfo.isBackground() is true, and keep the stored map only
	 * when its pid matches: stored "1234" with main pid 1234 passes. A missing main process (pid
	 * <= 0) or a parse failure gives null.
	 */
	@Nullable
	static Map<String, String> getPageInfo() {
		if (ApmManager.getInstance().isMainProcess()) {
			synchronized (cachedPageInfo) {
				cachedPageInfo.put("foreground", ApmManager.getInstance().isVisible() ? "1" : "0");
				return cachedPageInfo;
			}
		} else if (CommonInfo.getInstance().isBackground()) {
			int pid = DeviceInfoUtil.getMainProcessPid();
			if (pid <= 0) {
				ApmLog.info(TAG, "getPageInfo mainProcessPid:" + pid);
				return null;
			}
			String pageInfo = ApmManager.getInstance().getSharedPreferences("main", true).getString(LAST_PAGE_INFO_KEY, "");
			ApmLog.info(TAG, "getPageInfo pageInfo : " + pageInfo);

			if (TextUtils.isEmpty(pageInfo)) {
				return null;
			}

			Map<String, String> pageInfoMap = null;
			try {
				JSONObject jsonObject = new JSONObject(pageInfo);
				pageInfoMap = JsonUtils.jsonToMap(jsonObject);
			} catch (JSONException error) {
				ApmLog.error(TAG, "getPageInfo fail", error);
			}

			if (pageInfoMap == null || !pageInfoMap.containsKey("pid")) {
				return null;
			}

			if (String.valueOf(pid).equals(pageInfoMap.get("pid"))) {
				return pageInfoMap;
			}
		}
		return null;
	}

	/**
	 * Returns the startup snapshot only when its pid equals pid as a string.
	 */
	static Map<String, String> getPageInfoById(@NonNull String pid) {
		initPageInfo();
		if (pageInfoMap == null) {
			return null;
		}
		if (!pid.equals(pageInfoMap.get("pid"))) {
			return null;
		}
		return pageInfoMap;
	}

	/**
	 * initialized is set before reading, so a missing or unparsable entry is never retried.
	 */
	private static void initPageInfo() {

		if (initialized) {
			return;
		}

		initialized = true;
		String pageInfo = ApmManager.getInstance().getSharedPreferences().getString(LAST_PAGE_INFO_KEY, "");
		if (TextUtils.isEmpty(pageInfo)) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(pageInfo);
			pageInfoMap = JsonUtils.jsonToMap(jsonObject);
		} catch (JSONException error) {
			ApmLog.error(TAG, "initPageInfo fail", error);
		}
	}

	/**
	 * Calls initPageInfo first so the previous snapshot is captured before this write replaces it.
	 * The commit is synchronous and inside the lock, so the saved JSON matches the map at that
	 * moment.
	 */
	static void updatePageInfo() {
		initPageInfo();
		try {
			ApmLog.info(TAG, "updatePageInfo start.");
			Map<String, String> pageInfo = ApmManager.getInstance().getApmConfig().getCurrentPageInfo();
			synchronized (cachedPageInfo) {
				if (pageInfo != null && !pageInfo.isEmpty()) {
					cachedPageInfo.putAll(pageInfo);
				}
				cachedPageInfo.put("pid", String.valueOf(android.os.Process.myPid()));
				cachedPageInfo.put("foreground", ApmManager.getInstance().isVisible() ? "1" : "0");
				ApmManager.getInstance().getSharedPreferences().edit().putString(LAST_PAGE_INFO_KEY, JsonUtils.mapToJson(cachedPageInfo)).commit();
			}
			ApmLog.info(TAG, "updatePageInfo end.");
		} catch (Throwable error) {
			ApmLog.error(TAG, "updatePageInfo fail", error);
		}
	}
}
