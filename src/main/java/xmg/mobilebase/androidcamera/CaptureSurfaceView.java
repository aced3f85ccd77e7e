/*
 * Measures a SurfaceView to a stored height-to-width ratio.
 */
package xmg.mobilebase.androidcamera;

import android.view.SurfaceView;

import log.Logger;

public class CaptureSurfaceView extends SurfaceView {

  private float aspectRatio;

  protected CaptureSurfaceView() {
    super(null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    // One dimension grows to fit the ratio. For a 1000x1000 measure with ratio 2, cmpH is 500,
    // which is less than 1000, so h becomes 2000. A ratio of 0 or less keeps the measured size.
    if (aspectRatio > 0) {
      int cmpH = (int) ((h * 1f) / aspectRatio);
      if (cmpH < w) {
        h = (int) (w * aspectRatio);
      } else {
        w = cmpH;
      }
    }

    setMeasuredDimension(w, h);
    Logger.i("CaptureSurfaceView", "OnMeasure after w " + w + " h " + h);
  }
}
