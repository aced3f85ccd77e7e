/*
 * Supplies fallback values for every CatonConfig2 method except isCatonEnabled. Each is a static
 * method that takes the config as its first argument. Most toggles default to on, frame recording
 * defaults to off, both numeric limits to 0, and the extra info to null.
 */
package xmg.mobilebase.apm.caton;

import android.os.Looper;
import android.util.Printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public final class CatonConfigDefaults {
  public static void setMessageLogger(CatonConfig2 self, @NonNull Printer printer) {
    // Installs the printer on the main Looper, which prints around each message it dispatches; a
    // later call replaces the earlier printer.
    Looper.getMainLooper().setMessageLogging(printer);
  }

  public static int getDetectMinLevel(CatonConfig2 self) {
    return 0;
  }

  public static boolean isStackTraceEnabled(CatonConfig2 self) {
    return true;
  }

  public static int getFrameCountLimit(CatonConfig2 self) {
    return 0;
  }

  public static boolean isReleaseFpsEnabled(CatonConfig2 self) {
    return true;
  }

  @Nullable
  public static Map getExtraInfo(CatonConfig2 self, boolean firstCollect) {
    return null;
  }

  public static boolean isFrameRecordEnabled(CatonConfig2 self) {
    return false;
  }

  public static boolean isUploadEnabled(CatonConfig2 self) {
    return true;
  }

  public static boolean isTraceEnabled(CatonConfig2 self) {
    return true;
  }

  public static boolean isFrameDetectEnabled(CatonConfig2 self) {
    return true;
  }
}
