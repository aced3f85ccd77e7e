/*
 * Process-wide entry point for remote config. getInstance lazily creates a ConfigManagerImplV2
 * with double-checked locking on a volatile field. The static reload creates that instance if
 * needed and calls its doReload.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.arch.config.base.newstartup.ConfigManagerImplV2;

public abstract class RemoteConfig {
  private static volatile RemoteConfig instance;

  public static RemoteConfig getInstance() {
    if (instance == null) {
      // Locks on ConfigManagerImplV2.class, so any other code synchronizing on that class contends
      // with this.
      synchronized (ConfigManagerImplV2.class) {
        if (instance == null) {
          instance = new ConfigManagerImplV2();
        }
      }
    }
    return instance;
  }

  public static void reload() {
    getInstance().doReload();
  }

  protected abstract void doReload();

  public abstract boolean isReady();

  public abstract void setScene(String scene);

  public abstract void clearAll();

  public abstract String getValue(String key, String defaultValue);

  public abstract boolean isEnabled();

  public abstract void setFlag(@NonNull String key, boolean value);

  @Nullable
  public abstract String getAppVersion();

  @Nullable
  public abstract String getUid();

  @Nullable
  public abstract String getSession();

}
