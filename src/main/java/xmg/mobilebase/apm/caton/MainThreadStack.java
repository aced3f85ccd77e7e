/*
 * Renders the main thread's current stack as text, one frame per line via
 * StackTraceElement.toString, skipping null entries. An absent stack array yields an empty string
 * rather than null.
 */
package xmg.mobilebase.apm.caton;

import android.os.Looper;

import androidx.annotation.Nullable;

class MainThreadStack {
  @Nullable
  private static String buildMainThreadStack() {
    StringBuilder builder = new StringBuilder();
    Thread mainThread = Looper.getMainLooper().getThread();
    StackTraceElement[] stackTraceElements = mainThread.getStackTrace();
    if (stackTraceElements == null) {
      return builder.toString();
    }

    for (StackTraceElement e : stackTraceElements) {
      if (e != null) {
        builder.append(e).append('\n');
      }
    }

    return builder.toString();
  }

  @Nullable
  static String getMainThreadStack() {
    return buildMainThreadStack();
  }
}
