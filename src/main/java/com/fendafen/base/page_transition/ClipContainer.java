/*
 * Clips its children to a rectangle that moves between a container rectangle and a target
 * rectangle as progress changes. Both rectangles share one coordinate space, mapped onto this view
 * by the ratio of its measured width to the container width. setProgress blends them edge by edge,
 * scales the result and applies it as the clip bounds.
 */
package com.fendafen.base.page_transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Container above target view for clip-translate-scale.
 */
public class ClipContainer extends FrameLayout {
    @NonNull
    private Rect containerRect = new Rect();
    @NonNull
    private Rect targetRect = new Rect();
    @NonNull
    private Rect clipRect = new Rect();
    private float scale;
    private float progress;

    protected ClipContainer() {
        super(null);
    }

    private void updateScale() {
        int w = containerRect.width();
        int ww = getMeasuredWidth();
        // Keeps the previous scale when either width is zero or less; scale starts at 0, which
        // collapses every interpolated edge to 0.
        if (w > 0 && ww > 0) {
            scale = ww * 1f / w;
        }
    }

    /**
     * @param progress 0~1
     */
    public void setProgress(float progress) {
        // Since progress starts at 0, a first call with 0 returns here and sets no clip.
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        clipRect.set(interpolate(targetRect.left, containerRect.left, progress),
                interpolate(targetRect.top, containerRect.top, progress),
                interpolate(targetRect.right, containerRect.right, progress),
                interpolate(targetRect.bottom, containerRect.bottom, progress)
        );
        setClipBounds(clipRect);
    }

    private int interpolate(int t, int c, float p) {
        // Progress 0 gives the container edge and 1 the target edge; e.g. c=0, t=100, p=0.5,
        // scale=2 gives (0+50)*2=100.
        return (int) ((c + p * (t - c)) * scale);
    }

    public void setContainerRect(int l, int t, int r, int b) {
        containerRect.set(l, t, r, b);
        updateScale();
    }

    public void setTargetRect(int l, int t, int r, int b) {
        targetRect.set(l, t, r, b);
    }


    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateScale();
    }
}
