// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): MeteringPointFactory, which turns a point of a
// view into a MeteringPoint.
package androidx.camera.core;

public abstract class MeteringPointFactory {
    private static final float DEFAULT_POINT_SIZE = 0.15f;

    /** The point scaled into [0,1] on both axes. */
    protected abstract float[] convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        float[] point = convertPoint(x, y);
        return new MeteringPoint(point[0], point[1], DEFAULT_POINT_SIZE);
    }
}
