// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): ImageInfo.
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();
}
