/*
 * Keeps app-upgrade state in the "bg_volantis_upgrade_conf" storage opened through
 * DelegatingStorageFactory, with one typed getter, setter or remover per fixed key. Absent string
 * keys read as null and absent numeric keys as 0. Callers normally use the lazily created
 * singleton, but the public constructor can also open further instances over the same storage
 * name.
 */
package xmg.mobilebase.app_upgrade;

import app.storage3.DelegatingStorageFactory;
import app.storage3.StorageFactory;

public class UpgradePrefs {
  private StorageFactory.Storage prefs;

  /**
   * volatile makes the double-checked locking in getInstance publish a fully constructed instance
   * to other threads.
   */
  private static volatile UpgradePrefs instance;

  public static UpgradePrefs getInstance() {
    if (instance == null) {
      synchronized (UpgradePrefs.class) {
        if (instance == null) {
          instance = new UpgradePrefs();
        }
      }
    }
    return instance;
  }

  public UpgradePrefs() {
    prefs = DelegatingStorageFactory.getInstance().openStorage("bg_volantis_upgrade_conf", true);
  }

  public String getDownloadId() {
    return prefs.getString("app_download_id", null);
  }

  public long getLastAlertTime() {
    return prefs.getLong("app_upgrade_last_alert_time", 0);
  }

  public String getPicturePath() {
    return prefs.getString("app_upgrade_picture_path", null);
  }

  public int getAppVersion() {
    return prefs.getInt("app_version", 0);
  }

  /**
   * This value is stored as a long under its own key, separate from the int app_version.
   */
  public long getInstallingAppVersion() {
    return prefs.getLong("installing_app_version", 0L);
  }

  public long getLastReqInternalNo() {
    return prefs.getLong("last_req_internal_no", 0);
  }

  public long getUpgradeInternalNo() {
    return prefs.getLong("upgrade_internal_no", 0);
  }

  public String getUpgradeSubType() {
    return prefs.getString("upgrade_sub_type", null);
  }

  /**
   * After removal, getInstallingAppVersion returns 0 again.
   */
  public void clearInstallingAppVersion() {
    prefs.remove("installing_app_version");
  }

  /**
   * After removal, getLastReqInternalNo returns 0 again.
   */
  public void clearLastReqInternalNo() {
    prefs.remove("last_req_internal_no");
  }

  public void setDownloadId(String value) {
    prefs.putString("app_download_id", value);
  }

  public void setLastAlertTime(long value) {
    prefs.putLong("app_upgrade_last_alert_time", value);
  }

  public void setPicturePath(String value) {
    prefs.putString("app_upgrade_picture_path", value);
  }

  public void setAppVersion(int value) {
    prefs.putInt("app_version", value);
  }

  public void setInstallingAppVersion(long value) {
    prefs.putLong("installing_app_version", value);
  }

  public void setLastReqInternalNo(long value) {
    prefs.putLong("last_req_internal_no", value);
  }

  public void setUpgradeInternalNo(long value) {
    prefs.putLong("upgrade_internal_no", value);
  }

  public void setUpgradeSubType(String value) {
    prefs.putString("upgrade_sub_type", value);
  }
}
