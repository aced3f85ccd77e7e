/*
 * Declares the switches and limits the caton monitor reads: feature toggles, a minimum detection
 * level, a frame count limit, optional extra report fields, and a hook for installing a
 * main-looper message printer.
 */
package xmg.mobilebase.apm.caton;

import android.util.Printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface CatonConfig2 {
  boolean isCatonEnabled();

  boolean isFrameRecordEnabled();

  boolean isStackTraceEnabled();

  boolean isReleaseFpsEnabled();

  int getDetectMinLevel();

  int getFrameCountLimit();

  @Nullable
  Map<String, String> getExtraInfo(boolean isFirstCollect);

  void setMessageLogger(@NonNull Printer printer);

  boolean isUploadEnabled();

  boolean isTraceEnabled();

  boolean isFrameDetectEnabled();
}
