/*
 * Forwards each video frame to the registered listeners. Before that, when a YUV callback is set,
 * it copies the frame's whole buffer into a new byte array for the callback. The buffer is rewound
 * before and after the copy so the next reader starts at position 0.
 */
package media.source;

import java.nio.Buffer;

import log.Logger;

import camera.frame.VideoFrame;

import app.listener.NamedListener;

import media.callback.YuvCallback;

import xmg.mobilebase.media_core.util.ByteDumper;

public class VideoSourceProcessor extends NamedListener<VideoFrame, VideoFrame> {
  private YuvCallback callback;

  @Override
  public void onEvent(VideoFrame frame) {
    ((Buffer) frame.getBuffer()).rewind();
    YuvCallback yuvCallback = callback;
    if (yuvCallback != null) {
      byte[] yuvBytes = null;
      try {
        // The array is sized from the buffer's capacity, not its limit. If the allocation fails,
        // the error is logged and the callback still receives null bytes.
        yuvBytes = new byte[frame.getBuffer().capacity()];
      } catch (OutOfMemoryError e) {
        Logger.e("VideoSourceProcessor", " get yuv bytes memory exception", e);
      }
      if (yuvBytes != null) {
        frame.getBuffer().get(yuvBytes);
        ((Buffer) frame.getBuffer()).rewind();
      }
      ByteDumper.dumpBytes(yuvBytes, "yuvcallback");
      yuvCallback.onYuvData(yuvBytes, frame.getWidth(), frame.getHeight(), frame.getStride(), frame.getFormat());
    }
    // Listeners are notified even when no callback is set.
    notifyListeners(frame);
  }
}
