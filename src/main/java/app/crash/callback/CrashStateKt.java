package app.crash.callback;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Every helper ignores its receiver and its now argument and returns a fixed value: true for
 * isBackground, false for the other flags, empty strings, 0 and null.
 */
public final class CrashStateKt {
  
  public static boolean isBackground(CrashState receiver) {
    return true;
  }
  
  public static boolean isAlive(CrashState receiver) {
    return false;
  }
  
  public static boolean isDebug(CrashState receiver) {
    return false;
  }
  
  public static boolean isReported(CrashState receiver) {
    return false;
  }
  
  public static String getSessionId(CrashState receiver) {
    return "";
  }
  
  public static long getDuration(CrashState receiver, int now) {
    return 0L;
  }
  
  @Nullable
  public static String getPackageName(CrashState receiver) {
    return "";
  }
  
  @Nullable
  public static String getProcessName(CrashState receiver) {
    return "";
  }
  
  @Nullable
  public static Map getStateExtras(CrashState receiver, int now) {
    return null;
  }
}
