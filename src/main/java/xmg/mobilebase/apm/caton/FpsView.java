/*
 * Draggable text overlay that follows the finger, stays between the status bar and the bottom of
 * its parent, and glides to the left or right edge when released. Touch handling records the press
 * point, moves the view by the finger's raw offset, then passes the target edge to an inner
 * animator that keeps reposting itself on the main handler. Bounds come from the parent's size and
 * are refreshed at construction and on each press. A second release within 700 ms of the previous
 * one hides the view.
 */
package xmg.mobilebase.apm.caton;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.thread2.TaskExecutor;

public class FpsView extends TextView {
    private boolean onLeftSide = true;
    /**
     * Largest x that keeps the view inside its parent (parent width minus view width). It stays 0
     * until a parent is found by updateBounds.
     */
    private int maxX;
    /**
     * Parent height; the lowest allowed top edge is this value minus the view's own height.
     */
    private int maxY;
    private int statusBarHeight;
    /**
     * View position and raw screen touch point are saved at press. A drag adds the finger's raw
     * movement to the saved position, so the view keeps its offset from the finger instead of
     * jumping to it.
     */
    private float downViewX;
    private float downViewY;
    private float downRawX;
    private float downRawY;
    private PositionAnimator snapAnimator;
    /**
     * Time of the previous release, from elapsedRealtime, used to detect a double tap.
     */
    private long lastTapTime = 0;

    public FpsView(Context context) {
        this(context, null);
    }

    public FpsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FpsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPosition();
    }

    private void recordTouchDown(MotionEvent event) {
        downViewX = getX();
        downViewY = getY();
        downRawX = event.getRawX();
        downRawY = event.getRawY();
    }

    private int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks up the platform dimension by name. A zero id means it was not found, and the
        // height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void setupPosition() {
        snapAnimator = new PositionAnimator();
        statusBarHeight = getStatusBarHeight(getContext());
        // If the view has no parent yet, the bounds stay 0 until the next ACTION_DOWN refreshes
        // them.
        updateBounds();
    }

    private boolean isOnLeftSide() {
        // Splits at half of maxX. For example, with maxX 1000 an x of 499 snaps left and an x of
        // 500 snaps right.
        int middleOfView = maxX / 2;
        if (getX() < middleOfView) {
            onLeftSide = true;
        } else {
            onLeftSide = false;
        }
        return onLeftSide;
    }

    private void moveBy(float dx, float dy) {
        setX(getX() + dx);
        setY(getY() + dy);
    }

    private void snapToNearestEdge() {
        boolean isLeftSide = isOnLeftSide();
        animateToEdge(isLeftSide);
    }

    private void animateToEdge(boolean isLeftSide) {
        float destinationX = isLeftSide ? 0 : maxX;
        float destinationY = getY();
        // Clamps the current y into the range 0 to maxY minus the height. For example, maxY 2000
        // and height 100 turn y 2050 into 1900.
        float finalY = Math.min(Math.max(0, destinationY), maxY - getHeight());
        snapAnimator.animateTo(destinationX, finalY);
    }

    private void updateBounds() {
        ViewGroup container = (ViewGroup) getParent();
        if (container != null) {
            maxX = container.getWidth() - getWidth();
            maxY = container.getHeight();
        }
    }

    private void dragTo(MotionEvent event) {
        // Example: pressed at view x 100 with the finger at raw 300; the finger now at raw 350
        // gives x 150.
        float x = downViewX + event.getRawX() - downRawX;
        setX(x);
        float y = downViewY + event.getRawY() - downRawY;
        // y is held between the status bar height and maxY minus the view height. The bottom limit
        // is checked last, so it wins if the two limits cross.
        if (y < statusBarHeight) {
            y = statusBarHeight;
        }
        if (y > (maxY - getHeight())) {
            y = maxY - getHeight();
        }
        setY(y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == event) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                recordTouchDown(event);
                // Bounds are refreshed on each press so a resized parent is picked up. Any running
                // snap is cancelled so it does not fight the drag.
                updateBounds();
                snapAnimator.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(event);
                break;
            case MotionEvent.ACTION_UP:
                snapToNearestEdge();
                long kCurTime  = SystemClock.elapsedRealtime();
                // Compares this release with the previous release, not with the press. The time is
                // stored even after the view is hidden.
                if (kCurTime - lastTapTime < 700) {
                    // double click
                    this.setVisibility(GONE);
                }
                lastTapTime = kCurTime;
                break;
        }
        // Consumes every non-null event, so the MOVE and UP events that follow keep arriving here.
        return true;
    }

    /**
     * On each run, moves the view by a share of its remaining distance to the target. That share
     * equals the elapsed fraction of 400 ms.
     */
    private class PositionAnimator implements Runnable {
        private long startTime;
        private float targetX;
        private float targetY;
        private Handler handler = TaskExecutor.getInstance().getMainHandler();

        void animateTo(float x, float y) {
            targetX = x;
            targetY = y;
            startTime = System.currentTimeMillis();
            handler.post(this);
        }

        @Override
        public void run() {
            // Stops reposting once the view's root has no parent, i.e. the view is detached.
            if (FpsView.this.getRootView() == null || FpsView.this.getRootView().getParent() == null) {
                return;
            }
            // Example: 100 ms after the start the share is 0.25, so the view covers a quarter of
            // the remaining gap. At 400 ms or later the share is 1, the view lands on the target
            // and no further run is posted.
            float elapsedPercentage = 1.0f * (System.currentTimeMillis() - startTime) / 400;
            elapsedPercentage = Math.min(1, elapsedPercentage);
            float currentX = getX();
            float currentY = getY();
            float distanceToTargetX = targetX - currentX;
            float distanceToTargetY = targetY - currentY;
            float progressX = distanceToTargetX * elapsedPercentage;
            float progressY = distanceToTargetY * elapsedPercentage;

            moveBy(progressX, progressY);
            if (elapsedPercentage < 1) {
                handler.post(this);
            }
        }

        private void cancel() {
            // Drops pending runs of this animator, so a new press stops the glide where it is.
            handler.removeCallbacks(this);
        }
    }
}
