/*
 * Declares the enable switches, a threshold and a callback that receives a main-thread stack and
 * its cost.
 */
package xmg.mobilebase.apm.caton;

import androidx.annotation.Nullable;

interface CatonDetector {

  boolean isEnabled();

  boolean isStackCaptureEnabled();

  boolean isSampleEnabled();

  boolean onCatonDetected(@Nullable String mainThreadStack, long cost);

  int getThreshold();
}
