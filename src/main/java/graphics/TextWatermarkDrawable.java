package graphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Fills its bounds with the watermark text, repeated in rows and tilted by -30 degrees, in grey.
 * The view that shows it takes {@link #getWatermarkAlpha()} as its alpha.
 */
public class TextWatermarkDrawable extends Drawable {

    private static final float ROTATION_DEGREES = -30f;
    private static final float WATERMARK_ALPHA = 0.15f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    /**
     * @param textSizeSp the text size in sp
     * @param text       the watermark text
     */
    public TextWatermarkDrawable(int textSizeSp, @NonNull String text) {
        this.text = text;
        paint.setColor(Color.GRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public float getWatermarkAlpha() {
        return WATERMARK_ALPHA;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty() || text.isEmpty()) {
            return;
        }
        float textWidth = paint.measureText(text);
        float textHeight = paint.getTextSize();
        // One text width of gap between repeats along a row, three text heights between rows.
        float stepX = textWidth * 2;
        float stepY = textHeight * 4;
        // The rotated rows must still cover the corners, so the grid spans the bounds' diagonal.
        float diagonal = (float) Math.hypot(bounds.width(), bounds.height());
        canvas.save();
        canvas.rotate(ROTATION_DEGREES, bounds.exactCenterX(), bounds.exactCenterY());
        float left = bounds.exactCenterX() - diagonal / 2;
        float top = bounds.exactCenterY() - diagonal / 2;
        int row = 0;
        for (float y = top; y < top + diagonal; y += stepY, row++) {
            // Odd rows are shifted by half a step so the texts do not stand in columns.
            float offset = (row % 2) * stepX / 2;
            for (float x = left - offset; x < left + diagonal; x += stepX) {
                canvas.drawText(text, x, y, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
