/*
 * Callback contract relaying window focus changes, detachment from the window and touch events to
 * a listener.
 */
package app.view;

import android.view.MotionEvent;

public interface WindowListener {
    void onWindowFocusChanged(boolean hasFocus);
    void onDetachedFromWindow();
    void onTouchEvent(MotionEvent event);
}
