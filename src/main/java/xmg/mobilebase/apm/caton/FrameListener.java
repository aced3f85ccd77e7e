/*
 * Receives Choreographer frame timestamps and activity pause and resume events from FrameRecorder.
 * FrameRecorder calls init with itself once, in its constructor, before forwarding anything.
 */
package xmg.mobilebase.apm.caton;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
interface FrameListener {
  void init(@NonNull FrameRecorder frameRecorder);

  void onFrame(long timeNanos);

  void onActivityPaused(@NonNull Activity activity);

  void onActivityResumed(@NonNull Activity activity);
}
