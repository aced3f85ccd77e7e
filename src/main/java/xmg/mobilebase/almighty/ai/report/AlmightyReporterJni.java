/*
 * Hands an AlmightyReporter to native code, and the synchronized flag check stops a second native
 * init once one has succeeded.
 */
package xmg.mobilebase.almighty.ai.report;

import androidx.annotation.NonNull;

import log.Logger;

import xmg.mobilebase.almighty.report.AlmightyReporter;

/**
 * jni数据上报
 */
public class AlmightyReporterJni {
  private static boolean initialized = false;

  /**
   * jni 数据上报
   *
   * @param reporter 数据上报
   */
  public static synchronized void injectReporter(@NonNull AlmightyReporter reporter) {
    if (!initialized) {
      try {
        // A false return or a thrown error leaves the flag false, so the next call tries the
        // native init again.
        initialized = onInit(reporter);
      } catch (Throwable throwable) {
        Logger.error("Almighty.AlmightyReporterJni", "init", throwable);
      }
      Logger.debug("Almighty.AlmightyReporterJni", "inject %b", initialized);
    }
  }

  private static native boolean onInit(@NonNull AlmightyReporter reporter);
}
