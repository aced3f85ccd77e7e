package com.brivavio.barcode.util;

import android.graphics.Point;

public class ConvertUtils {

    /**
     * {x, y} of the point; null for a null point.
     */
    public static int[] pointToArray(Point point) {
        if (point == null) {
            return null;
        }
        return new int[]{point.x, point.y};
    }
}
