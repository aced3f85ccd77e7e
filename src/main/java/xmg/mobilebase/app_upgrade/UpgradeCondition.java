/*
 * Single callback deciding whether the upgrade should be shown, from build number, optional
 * upgrade info and extra variables.
 */
package xmg.mobilebase.app_upgrade;

import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;

public interface UpgradeCondition {
  boolean shouldShow(int buildNo, @Nullable AppUpgradeInfo upgradeEntity, @Nullable Map<String, String> extraVars);
}
