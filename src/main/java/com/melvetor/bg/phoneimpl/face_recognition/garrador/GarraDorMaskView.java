/*
 * Draws a white cover with a transparent oval hole through which the camera preview shows, plus an
 * optional coloured ring around the hole. onSizeChanged fixes the hole's rectangle, and onDraw
 * rebuilds the paths from it on each draw. setRingAngle and setShowRing change what the next draw
 * shows. A ring angle of zero or more draws a 60-degree arc and dims the hole, while -1 draws the
 * full ring.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import xmg.mobilebase.rom_utils.ScreenUtil;

public class GarraDorMaskView extends View {

    public GarraDorMaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GarraDorMaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private final Rect previewRect = new Rect();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ovalPath = new Path();
    private final Path ringPath = new Path();
    private RectF faceOvalRect;
    private boolean showRing = false;
    /**
     * Distance between the hole and the inner edge of the ring's stroke.
     */
    private int ringGap = ScreenUtil.dpToPx(3.0F);
    private int ringStrokeWidth = ScreenUtil.dpToPx(5.0F);
    /**
     * -1 means the full ring; 0 to 360 is the start angle of the moving arc.
     */
    private int ringAngle = -1;

    private void updateOval(float left, float top, float right, float bottom) {
        ovalPath.reset();
        faceOvalRect = new RectF(left, top, right, bottom);
        ovalPath.addOval(faceOvalRect, Path.Direction.CW);
        ovalPath.close();
        ringPath.reset();
        // Grown by the gap plus half the stroke, because a stroke is centred on its path. With 3dp
        // and 5dp, that is 5.5dp on each side.
        RectF ringRect = new RectF(
                left - ringGap - ringStrokeWidth/2f,
                top - ringGap - ringStrokeWidth/2f,
                right + ringGap + ringStrokeWidth/2f,
                bottom + ringGap + ringStrokeWidth/2f);
        if (ringAngle >= 0) {
            ringPath.addArc(ringRect, ringAngle, 60);
        } else {
            ringPath.addOval(ringRect, Path.Direction.CW);
        }
    }

    private void initPaints() {
        // A software layer gives the view its own bitmap, so the CLEAR paint erases this view's
        // pixels to transparent.
        setLayerType(LAYER_TYPE_SOFTWARE, null);  // 启用软件渲染

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(0xFFED8472);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The hole is square, so the oval is a circle. On a 1080px-wide view it is 613px across,
        // with its left edge at 233 and its top at 96dp.
        int ovalWidth = (int) (w * 0.568);
        int ovalHeight = ovalWidth;
        int left = (w - ovalWidth) / 2;
        int top = ScreenUtil.dpToPx(96.0F);
        previewRect.left = left;
        previewRect.top = top;
        previewRect.right = left + ovalWidth;
        previewRect.bottom = top + ovalHeight;
    }

    public void setRingAngle(int angle) {
        if (this.ringAngle == angle) {
            return;
        }
        // A non-negative angle also turns the ring on. -1 leaves showRing as it was, so a visible
        // ring stays visible as a full oval.
        if (angle >= 0) {
            showRing = true;
        }
        this.ringAngle = angle;
        invalidate();
    }

    public void setShowRing(boolean showRing) {
        this.showRing= showRing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paths are rebuilt on each draw so that a new ringAngle takes effect.
        updateOval(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);

        // 绘制背景
        canvas.drawColor(Color.WHITE);

        // 绘制圆环
        if (showRing) {
            // Drawn before the hole is cleared. The ring lies outside the oval, so clearing does
            // not erase it.
            canvas.drawPath(ringPath, ringPaint);
        }

        // 清除路径
        canvas.drawPath(ovalPath, clearPaint);

        // While the loading arc runs, the hole is filled with black at alpha 179 of 255, which
        // dims the preview behind it.
        if (ringAngle >= 0) {
            shadowPaint.setARGB(179, 0, 0, 0);
            canvas.drawOval(faceOvalRect, shadowPaint);
        }
    }
}
