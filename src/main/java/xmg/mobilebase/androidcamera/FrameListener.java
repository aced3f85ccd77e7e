/*
 * Receives raw frames as a ByteBuffer or a byte array, with dimensions, format and timestamp.
 */
package xmg.mobilebase.androidcamera;

import java.nio.ByteBuffer;

public interface FrameListener {

  void onFrameDirect(ByteBuffer data, int width, int height, int format, int ts);
  void onFrameBytes(byte[] data, int width, int height, int format, int ts);
}
