/*
 * Dims the whole view with translucent black and cuts a rounded, white-bordered window out of it.
 * onSizeChanged sizes the window to the width less 40dp and 211dp high, centered unless a positive
 * top offset was set. onDraw builds the path 2dp inside that window, paints the dim layer, strokes
 * the border and then clears the inside.
 */
package com.melvetor.bg.widget;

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

public class IdCardMaskView extends View {
    private final int maskColor = Color.argb(100, 0, 0, 0);
    private final Rect cutoutRect = new Rect();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    private int topOffset = -1;

    public IdCardMaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IdCardMaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A software layer lets the CLEAR xfermode punch a transparent hole in this view's own
        // drawing.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(0xFAFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ScreenUtil.dpToPx(1));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * 设置镂空top的偏移，注意偏移值越小，镂空部分越高；不设置偏移使用默认处理
     */
    public void setTopOffset(int topOffset) {
        // Only a positive offset moves the window here; the next onSizeChanged also applies it.
        // Zero or less leaves the window centered there.
        this.topOffset = topOffset;

        if (topOffset > 0) {
            cutoutRect.top = topOffset;
            cutoutRect.bottom = topOffset + ScreenUtil.dpToPx(211);
        }
    }

    /**
     * 裁边的路径，留2dp的边距
     */
    private void buildRoundRectPath(float left, float top, float right, float bottom, float xRadius, float yRadius) {
        maskPath.reset();
        final float borderLength = ScreenUtil.dpToPx(2);
        RectF rectF = new RectF(left + borderLength, top + borderLength,
                right - borderLength, bottom - borderLength);
        maskPath.addRoundRect(rectF, xRadius, yRadius, Path.Direction.CW);
        maskPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // The bottom is capped at the view height. The border is stroked before the clear, so the
        // clear erases the stroke's inner half and its outer half stays visible.
        buildRoundRectPath(cutoutRect.left, cutoutRect.top, cutoutRect.right, Math.min(cutoutRect.bottom, getHeight()), 30, 30);

        //  绘制遮罩层
        canvas.drawColor(maskColor);

        //  给cutout边缘画上边框效果
        canvas.drawPath(maskPath, borderPaint);

        //  镂空
        canvas.drawPath(maskPath, clearPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int clipHeight = ScreenUtil.dpToPx(211);
        int clipWidth = w - ScreenUtil.dpToPx(40);

        // Example: width 1080 with 40dp = 120px gives clipWidth 960 and left 60. The top is (h -
        // 211dp)/2 unless topOffset is positive.
        int left = (w - clipWidth) / 2;

        int top = (h - clipHeight) / 2;

        if (topOffset > 0)
            top = topOffset;


        int right = (left + clipWidth);
        int bottom = top + clipHeight;
        cutoutRect.left = left;
        cutoutRect.top = top;
        cutoutRect.right = right;
        cutoutRect.bottom = bottom;
    }
}
