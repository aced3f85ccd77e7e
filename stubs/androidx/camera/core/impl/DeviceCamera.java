// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): the camera that ProcessCameraProvider binds
// to, one of the cameras Android's CameraManager lists. Its torch and zoom are kept as state; the flash unit and
// the zoom range come from the camera's characteristics, and so do the direction and orientation of its sensor, which
// turn its images (the use cases hand a plain frame for each: this machine's camera has no sensor to give images).
package androidx.camera.core.impl;

import android.hardware.camera2.CameraCharacteristics;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class DeviceCamera implements Camera, CameraInfo, CameraControl {
    private final String cameraId;
    private final boolean hasFlashUnit;
    private final float maxZoom;
    private final int sensorOrientation;
    private final boolean frontFacing;
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>();

    public DeviceCamera(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        hasFlashUnit = flash != null && flash;
        Float zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = zoom != null && zoom >= 1f ? zoom : 1f;
        zoomState.setValue(zoomState(1f));
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation != null ? orientation : 0;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public String getCameraId() {
        return cameraId;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public boolean hasFlashUnit() {
        return hasFlashUnit;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public int getSensorRotationDegrees(int relativeRotation) {
        int degrees = relativeRotation * 90;
        // A front camera's image is mirrored, so the display's turn adds to the sensor's.
        return frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        if (!hasFlashUnit) {
            return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
        }
        torchState.postValue(torch ? 1 : 0);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < 1f || ratio > maxZoom) {
            return Futures.immediateFailedFuture(new IllegalArgumentException(
                    "Requested zoomRatio " + ratio + " is not within valid range [1.0 , " + maxZoom + "]"));
        }
        zoomState.postValue(zoomState(ratio));
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFuture(null);
    }

    private ZoomState zoomState(final float ratio) {
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return ratio;
            }

            @Override
            public float getMaxZoomRatio() {
                return maxZoom;
            }

            @Override
            public float getMinZoomRatio() {
                return 1f;
            }
        };
    }
}
