/*
 * Reads each switch from the CatonConfig singleton and passes each detected stall to
 * StackTraceReporter, returning its result.
 */
package xmg.mobilebase.apm.caton;

class DefaultCatonDetector implements CatonDetector {
  @Override
  public boolean isEnabled() {
    return CatonConfig.getInstance().getCatonEnabled();
  }

  @Override
  public boolean isStackCaptureEnabled() {
    return CatonConfig.getInstance().getCustomInfoEnabled();
  }

  @Override
  public boolean isSampleEnabled() {
    return CatonConfig.getInstance().getEnabled();
  }

  @Override
  public int getThreshold() {
    // A fixed 300000 that does not come from CatonConfig.
    return 5 * 60 * 1000;
  }

  @Override
  public boolean onCatonDetected(String mainThreadStack, long cost) {
    return StackTraceReporter.reportMainThreadStack(this, mainThreadStack, cost);
  }
}
