package app.crash.callback;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Every helper ignores its receiver and its now argument and returns a fixed value: true for
 * isForeground, false for the other flags, empty strings, 0 and null.
 */
public final class CrashStateKt {
  
  public static boolean isForeground(CrashState receiver) {
    return true;
  }
  
  public static boolean isCrashed(CrashState receiver) {
    return false;
  }
  
  public static boolean isAnr(CrashState receiver) {
    return false;
  }
  
  public static boolean isNative(CrashState receiver) {
    return false;
  }
  
  public static String getSessionId(CrashState receiver) {
    return "";
  }
  
  public static long getDuration(CrashState receiver, int now) {
    return 0L;
  }
  
  @Nullable
  public static String getStateLabel(CrashState receiver) {
    return "";
  }
  
  @Nullable
  public static String getStateName(CrashState receiver) {
    return "";
  }
  
  @Nullable
  public static Map getStateExtras(CrashState receiver, int now) {
    return null;
  }
}
