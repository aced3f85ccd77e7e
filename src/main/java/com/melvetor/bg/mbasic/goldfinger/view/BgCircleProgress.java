/*
 * Draws a circular progress indicator: a light grey ring, a red arc that grows clockwise from the
 * top in proportion to progress over max, and the percentage centered inside. setProgress stores
 * the value and calls invalidate so onDraw repaints, and onMeasure caches the measured width,
 * which onDraw uses as the side of the square it draws in.
 */
package com.melvetor.bg.mbasic.goldfinger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melvetor.bg.mbasic.logger.Log;

public class BgCircleProgress extends View {
    private int progress = 0;
    private int max = 100;
    private Paint paint;//画笔
    private float strokeWidth = 30;//画笔宽度
    private float measuredSize;
    private Rect textBounds;
    private RectF arcRect;

    public void setProgress(int progress) {
        Log.info("MyCircleProgress", "当前值：" + progress + "，最大值：" + max);
        this.progress = progress;
        invalidate();
    }

    public BgCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        arcRect = new RectF();
        textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画底圆
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setARGB(255, 242, 242, 242);
        float centerValue = measuredSize / 2;
        canvas.drawCircle(centerValue, centerValue, centerValue - strokeWidth, paint);
        //画圆弧
        paint.setColor(0xffd33222);
        arcRect.set(strokeWidth, strokeWidth, measuredSize - strokeWidth, measuredSize - strokeWidth);
        // The arc starts at -90 degrees, the top, and its rect is inset by the stroke width so it
        // lies on the grey ring. The sweep and the percent text below both use integer math:
        // progress 37 of 100 gives 13320 / 100 = 133 degrees, and progress 2 of 3 shows "66%".
        canvas.drawArc(arcRect, -90, 360 * progress / max, false, paint);
        //计算进度值画在圆的正中央
        String percentStr = (progress * 100 / max) + "%";
        // The style is still STROKE, so with width 0 the text is drawn as hairline glyph outlines
        // rather than with the 30-pixel ring width.
        paint.setStrokeWidth(0);
        paint.setTextSize(40);
        //获取区域的宽高
        paint.getTextBounds(percentStr, 0, percentStr.length(), textBounds);
        paint.setColor(0xff123456);
        //因为text起始点是左下角，所以要转化一下位置
        // 第二个参数是x起始点,半径减去文字长度的一半
        // 第三个参数是y起始点,就是中心点加上文字高度的一半
        canvas.drawText(percentStr, centerValue - textBounds.width() / 2, centerValue + textBounds.height() / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredSize = getMeasuredWidth();

    }
}
