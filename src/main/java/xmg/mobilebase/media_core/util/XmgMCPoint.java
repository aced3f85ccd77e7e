/*
 * A mutable 2D float point used as a vector. Static add, subtract, multiply and divide return new
 * points, while instance versions change this point in place and return it for chaining; multiply
 * and divide work per component. A divisor whose magnitude is below precision is refused with a
 * debug log and the value is left as it was.
 */
package xmg.mobilebase.media_core.util;

import androidx.annotation.Keep;

import log.Logger;

@Keep
public class XmgMCPoint implements Cloneable {
    public float x;
    public float y;


    /**
     * Threshold for treating a divisor as zero; e.g. dividing by (2, 0.000001) is refused as a
     * whole because y is below it, even though x is fine.
     */
    static float precision = 0.00001f;


    public static XmgMCPoint add(XmgMCPoint point1, XmgMCPoint point2) {
        return new XmgMCPoint(point1.x + point2.x, point1.y + point2.y);
    }

    /**
     * Euclidean distance; e.g. (1, 1) to (4, 5) gives differences (-3, -4) and length 5.
     */
    public static final float distance(XmgMCPoint point1, XmgMCPoint point2) {
        float diffX = point1.x - point2.x;
        float diffY = point1.y - point2.y;
        return length(diffX, diffY);
    }

    public static XmgMCPoint divide(XmgMCPoint dividend, XmgMCPoint divisor) {
        if (Math.abs(divisor.x) < precision || Math.abs(divisor.y) < precision) {
            Logger.d("XmgMCPoint", "Divisor cannot be zero ！！！");
            // A refused division returns a new copy of the dividend rather than the dividend
            // itself.
            return new XmgMCPoint(dividend);
        }

        return new XmgMCPoint(dividend.x / divisor.x, dividend.y / divisor.y);
    }

    public static final float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    public static XmgMCPoint multiply(XmgMCPoint point1, XmgMCPoint point2) {
        return new XmgMCPoint(point1.x * point2.x, point1.y * point2.y);
    }

    public static XmgMCPoint subtract(XmgMCPoint point1, XmgMCPoint point2) {
        return new XmgMCPoint(point1.x - point2.x, point1.y - point2.y);
    }

    public XmgMCPoint() {
        this.x = 0.f;
        this.y = 0.f;
    }

    public XmgMCPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public XmgMCPoint(XmgMCPoint point) {
        this(point.x, point.y);
    }

    /**
     * Object.clone copies x and y as primitives, so the clone is independent; if super.clone
     * throws, the trace is printed and null returned.
     */
    public Object clone() {
        XmgMCPoint o = null;
        try {
            o = (XmgMCPoint) super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    public XmgMCPoint add(XmgMCPoint point) {
        x += point.x;
        y += point.y;
        return this;
    }

    /**
     * Adds the same scalar to both components, e.g. (1, 2) plus 3 gives (4, 5).
     */
    public XmgMCPoint add(float value) {
        x += value;
        y += value;
        return this;
    }

    public final float distance(XmgMCPoint point) {
        return XmgMCPoint.distance(this, point);
    }

    public final float length() {
        return XmgMCPoint.length(x, y);
    }

    /**
     * Linear interpolation toward point: rate 0 keeps this point, 1 copies point, and 0.25 from x
     * 0 toward 10 gives 2.5; rate is not clamped, so values outside 0..1 extrapolate.
     */
    public XmgMCPoint mix(XmgMCPoint point, float rate) {
        x = x * (1.f - rate) + point.x * rate;
        y = y * (1.f - rate) + point.y * rate;
        return this;
    }

    public XmgMCPoint multiply(XmgMCPoint point) {
        x *= point.x;
        y *= point.y;
        return this;
    }

    public XmgMCPoint multiply(float value) {
        x *= value;
        y *= value;
        return this;
    }


    public XmgMCPoint subtract(XmgMCPoint point) {
        x -= point.x;
        y -= point.y;
        return this;
    }

    public XmgMCPoint subtract(float value) {
        x -= value;
        y -= value;
        return this;
    }


    public XmgMCPoint divide(XmgMCPoint divisor) {
        // As in the static version, one near-zero component leaves both axes unchanged.
        if (Math.abs(divisor.x) < precision || Math.abs(divisor.y) < precision) {
            Logger.d("XmgMCPoint", "Divisor cannot be zero ！！！");
            return this;
        }
        x /= divisor.x;
        y /= divisor.y;
        return this;
    }


    public XmgMCPoint divide(float value) {
        if (Math.abs(value) < precision) {
            Logger.d("XmgMCPoint", "Divisor cannot be zero ！！！");
            return this;
        }
        x /= value;
        y /= value;
        return this;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

}
