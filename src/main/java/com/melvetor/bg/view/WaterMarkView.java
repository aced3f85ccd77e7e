/*
 * Draws count faint copies of a text, each rotated 45 degrees, spread over the view as a
 * watermark. Each copy is one StaticLayout wrapped at the view width and drawn at 16dp with alpha
 * 12 of 255.
 */
package com.melvetor.bg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.melvetor.bg.base.util.DisplayUtils;

public class WaterMarkView extends View {

    private String text;
    private int count;

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        TextPaint paint = new TextPaint();
        paint.setARGB(12, 0, 0, 0);
        paint.setTextSize(DisplayUtils.dpToPx(16));
        paint.setAntiAlias(true);
        paint.setAlpha(12);

        StaticLayout staticLayout = new StaticLayout(text == null ? "" : text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
        // A count of 0 or less draws nothing; a null text draws an empty layout.
        for(int i = 0;i < count;i++) {
            canvas.save();


            // Even indices sit at a quarter of the width, odd ones at three quarters less 20dp.
            float translateX = i % 2 == 0 ? width / 4.f : (width * 3.f / 4.f - DisplayUtils.dpToPx(20));//不同行错开
            // Indices pair up on one row: with count 4 and height 1000, i=0 and 1 both round to 1,
            // so y=2*1000*0.3/4=150, and i=2 and 3 round to 2, so y=650.
            float translateY = 2 * height * (Math.round((i + 1) / 2.f) - 0.7f) / count;//水印上下间距
            canvas.translate(translateX, translateY);
            canvas.rotate(45);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

}
