// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): MeteringPoint, a point of the sensor in [0,1]
// coordinates to focus and meter on.
package androidx.camera.core;

public class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }
}
