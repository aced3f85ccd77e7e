/*
 * Contract for the upgrade flow. Callers set auto-download, version range, show condition, dialog
 * visibility, listener and extras. They then show the dialog, report events, check blocked buttons
 * and release the check.
 */
package xmg.mobilebase.app_upgrade;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface UpgradeController {
  void setAutoDownload(boolean autoDownload);

  void setVersionRange(@Nullable VersionRange versionRange);

  void setUpgradeCondition(@Nullable UpgradeCondition upgradeCondition);

  void setShowDialog(boolean showDialog);

  void setListener(@NonNull UpgradeListener listener);

  boolean showUpgradeDialog(@NonNull Activity activity, @Nullable Map<String, String> extraInfo);

  void reportEvent(@NonNull UpgradeEventType type, @Nullable Map<String, String> extraInfo);

  void setExtras(@Nullable Map<String, Object> extras);

  boolean checkBlocked(@Nullable String buttonId);

  void releaseCheck();
}
