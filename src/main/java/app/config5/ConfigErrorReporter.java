package app.config5;

import android.app.XmgActivityThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

import metrics.EventBuilder;

import log.Logger;

import track.EventTracker;

import xmg.mobilebase.arch.config.base.bean.UpgradeEntity;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.base.exception.FrozenUpgradeException;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Writes config errors to the log and sends them as tracking events.
 */
public class ConfigErrorReporter {
  private static final String TAG = "RemoteConfig.MReporter";

  public static void reportError(
      int priority, @Nullable String pageName, @Nullable String eventName, Map<String, String> params) {
    // The log shows priority as the error code and pageName as the message.
    Logger.warnFormat(
        TAG,
        "ErrorCode: %s; errorMsg %s",
        priority,
        pageName != null ? pageName : "");
    // The priority argument becomes the event count, and the event priority is a fixed code. Null
    // params become an empty map.
    EventBuilder eventBuilder =
        EventTracker.newEvent()
            .setPriority(30504)
            .setCount(priority)
            .setContext(XmgActivityThread.getApplication())
            .setParams(params == null ? Collections.<String, String>emptyMap() : params);
    // Null or empty names are left unset rather than sent blank.
    if (!TextUtils.isEmpty(pageName)) {
      eventBuilder.setPageName(pageName);
    }
    if (!TextUtils.isEmpty(eventName)) {
      eventBuilder.setEventName(eventName);
    }
    eventBuilder.build();
  }

  /**
   * eventName fills the page-name slot, and the event name stays unset.
   */
  public static void reportSimple(int priority, String eventName) {
    reportError(priority, eventName, null, null);
  }

  public static void reportWithExtras(int priority, String eventName, Map<String, String> params) {
    reportError(priority, eventName, null, params);
  }

  public static void reportFrozenUpgrade(
      @NonNull FrozenUpgradeException frozenUpgradeException, UpgradeEntity upg) {
    // Patch failures go through the once-per-version filter below instead of being reported
    // directly.
    if (frozenUpgradeException.errorCode == ErrorCode.PatchFailure) {
      reportDiffFailure(upg, frozenUpgradeException.errMsg);
      return;
    }
    // The error code becomes the priority and the message becomes the page name. A null upg sends
    // empty params.
    reportError(
        frozenUpgradeException.errorCode.code,
        frozenUpgradeException.errMsg,
        null,
        upg != null ? upg.toMap() : null);
  }

  // The first diff failure of each app version is only remembered, not reported.
  private static void reportDiffFailure(@NonNull UpgradeEntity upg, String eventName) {
    Logger.debug(TAG, "Diff fail. " + (eventName != null ? eventName : ""));
    KeyValueStore kvStore = ConfigInitializer.getDelegateSupplier();
    String currentVersion = Foundation.instance().appTools().versionName();
    // The marker key includes the version name, so each new version has its first failure ignored
    // again.
    if (TextUtils.isEmpty(kvStore.get("KEY_IGNORE_FIRST_DIFF_FAIL_" + currentVersion, null))) {
      Logger.info(TAG, "Ignore first diff fail for " + currentVersion);
      kvStore.putString("KEY_IGNORE_FIRST_DIFF_FAIL_" + currentVersion, "true");
      return;
    }
    // Reached only once the marker for this version is already set.
    reportError(ErrorCode.PatchFailure.code, eventName, null, upg.toMap());
  }
}
