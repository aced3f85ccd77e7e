package fingerprint;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import accessibility.BackPresser;
import accessibility.NodeClicker;
import accessibility.click.ProgressReporter;
import accessibility.click.SettingsLauncher;

import app.keepalive.DefaultDeviceMatcher;

import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.goldfinger.util.ActionUtils;
import com.melvetor.bg.mbasic.logger.Log;

import appinfo.AppInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class HuaweiFingerprintRom extends DefaultDeviceMatcher {
	@Override
	@NonNull
	public String getBrand() {
		return "huawei";
	}

	@Override
	@NonNull
	public String getName() {
		return "HuaweiCommonFinger";
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.N)
	public boolean execute(Context context, GoldFinger.FingerCallback callback) {
		SettingsLauncher.openSettingsWithDelay(context);
		// Five progress units: step 1 reports 0.2, step 4 reports 0.8, and success reports 1.0.
		int stepSize = 5;
		int step = 1;
		ProgressReporter.reportProgress(step * 1.0 / stepSize);
		Log.info("GoldFinger_BaseRom", "openSetting 成功 step--->" + step);
		ArrayList<String> clickItems = new ArrayList<>();
		clickItems.add("应用和服务");
		clickItems.add("应用");
		// Either label is accepted, so the entry is found under both names.
		if (!ActionUtils.ClickUtils.clickAnyScroll(clickItems)) {
			Log.error("GoldFinger_BaseRom", "应用和服务 错误");
			HashMap<String, Object> map = new HashMap<>();
			map.put("errorMsg", "应用和服务 错误");
			if (callback != null) {
				// The second argument names the failing stage: 2, 3 or 4 for the three clicks.
				callback.onAction(0, 2, map);
			}
			BackPresser.pressBackTimes(1, context);
			return false;
		} else {
			Log.info("GoldFinger_BaseRom", "click 应用和服务 成功 step--->" + 2);
		}
		step = 2;
		ProgressReporter.reportProgress(step * 1.0 / stepSize);
		if (!NodeClicker.clickNode("应用启动管理", 2000)) {
			Log.error("GoldFinger_BaseRom", "应用启动管理 错误");
			HashMap<String, Object> map = new HashMap<>();
			map.put("errorMsg", "应用启动管理 错误");
			if (callback != null) {
				callback.onAction(0, 3, map);
			}
			// The number of back presses on failure grows with each stage reached: 1, 2, then 3.
			BackPresser.pressBackTimes(2, context);
			return false;
		} else {
			Log.info("GoldFinger_BaseRom", "click" + "耗电详情 成功 step--->" + 3);
		}
		step = 3;
		ProgressReporter.reportProgress(step * 1.0 / stepSize);
		// Locates the entry by this app's display name, so that name must match the settings list.
		if (!ActionUtils.ClickUtils.clickListWithSwitchHuawei(AppInfoProvider.getAppName(context), GoldFinger.delayMs, true,null,null)) {
			Log.error("GoldFinger_BaseRom", "应用 错误");
			HashMap<String, Object> map = new HashMap<>();
			map.put("errorMsg", "应用 错误");
			if (callback != null) {
				callback.onAction(0, 4, map);
			}
			BackPresser.pressBackTimes(3, context);
			return false;
		}
		step = 4;
		ProgressReporter.reportProgress(step * 1.0 / stepSize);
		// Backs out through the three screens opened above before reporting completion.
		BackPresser.pressBackTimes(3, context);
		ProgressReporter.reportProgress(1.0);
		return true;
	}
}
