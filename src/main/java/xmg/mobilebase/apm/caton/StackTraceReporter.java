/*
 * Logs the supplied main-thread stack on a new line after a fixed header under the detector tag,
 * and always returns true.
 */
package xmg.mobilebase.apm.caton;

import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.ApmLog;

public final class StackTraceReporter {

  private static final String TAG = "Papm.Caton.Detector";

  public static boolean reportMainThreadStack(CatonDetector detector, @Nullable String stackTrace, long cost) {
    ApmLog.info(TAG, "main thread stack trace is: " + "\n" + stackTrace);
    return true;
  }
}
