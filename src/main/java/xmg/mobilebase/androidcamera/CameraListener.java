/*
 * Callback contracts for a camera connection with its options, for text or integer-code results,
 * and for per-frame buffers with their size.
 */
package xmg.mobilebase.androidcamera;

import app.camera.CameraOptions;
import app.camera2.CameraSize;

import java.nio.ByteBuffer;

public interface CameraListener {
  void onConnected(CameraOptions opt, ResultCallback callback);

  public interface ResultCallback {
    void onText(String text);
    void onCode(int code);
  }

  public interface FrameDataCallback {
    void onFrameData(ByteBuffer buf, CameraSize size);
  }

}
