package com.melvetor.bg.flutterplugin.native_view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Puts a watermark on a transparent canvas of the photo's size, in one corner: position 0 top
 * left, 1 top right, 2 bottom left, 3 bottom right; any other value centres it. A watermark larger
 * than the canvas is drawn from the top left and clipped.
 */
public class WatermarkPositioner {

    public static Bitmap place(Bitmap watermark, int width, int height, Integer position) {
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (watermark == null) {
            return canvasBitmap;
        }
        int freeX = Math.max(width - watermark.getWidth(), 0);
        int freeY = Math.max(height - watermark.getHeight(), 0);
        int x;
        int y;
        switch (position == null ? -1 : position) {
            case 0:
                x = 0;
                y = 0;
                break;
            case 1:
                x = freeX;
                y = 0;
                break;
            case 2:
                x = 0;
                y = freeY;
                break;
            case 3:
                x = freeX;
                y = freeY;
                break;
            default:
                x = freeX / 2;
                y = freeY / 2;
        }
        new Canvas(canvasBitmap).drawBitmap(watermark, x, y, null);
        return canvasBitmap;
    }
}
