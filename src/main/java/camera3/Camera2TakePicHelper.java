/*
 * Drives still capture for a Camera2Impl through a state machine held in captureState. A shared
 * callback reads the focus and exposure states from each capture result. Once focus has locked and
 * exposure has settled, running an exposure precapture first when needed, it issues a
 * still-capture request. That request's own callback cancels auto-focus and resets the state to 0.
 * The shared callback also records the latest sensor sensitivity and reports focus changes to the
 * camera's listener.
 */
package camera3;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import camera2.Camera2Impl;
import camera2.CameraEventListener;

import log.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2TakePicHelper {

    /**
     * Codes: 0 idle, 1 waiting for focus lock, 2 waiting for precapture to start, 3 waiting for
     * precapture to finish, 4 still capture issued; updateState handles only 1, 2 and 3.
     */
    private int captureState = 0;
    /**
     * Latest non-null SENSOR_SENSITIVITY; a result that lacks it keeps the previous value.
     */
    private int lastIso;
    private Camera2Impl camera;

    public Camera2TakePicHelper(@NonNull Camera2Impl camera) {
        Logger.i("Camera2TakePicHelper", "Camera2TakePicHelper camera2Impl");
        this.camera = camera;
        // Must run before getCaptureCallback or triggerPrecapture, or they see a null callback.
        initCallback();
    }

    private void triggerPrecapture() {
        if (camera != null) {
            try {
                // Edits the builder shared with the camera, so this trigger stays set on requests
                // later built from it until that key is overwritten.
                camera.getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                // Set before submitting so the first result of this request is already judged by
                // case 2.
                captureState = 2;
                camera.getCaptureSession().capture(camera.getCaptureRequestBuilder().build(), captureCallback,
                        camera.getHandler().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void triggerFocus() {
        if (camera != null) {
            try {
                // Cancel releases any focus lock, and state 0 has no case in updateState, so later
                // results stop driving captures.
                camera.getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                captureState = 0;
                camera.resetCaptureRequest(camera.getCaptureRequestBuilder(), captureCallback, camera.getHandler().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean takePicture() {
        if (camera == null) {
            return false;
        }

        if (camera != null) {
            try {
                // A fresh builder, so keys set on the shared builder, such as the precapture
                // trigger, do not carry into the still shot.
                final CaptureRequest.Builder captureBuilder = camera.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(camera.getPictureSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);

                // This local callback shadows the field, so the still request's results never
                // reach updateState; on completion it only runs triggerFocus.
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        triggerFocus();
                    }
                };
                camera.getCaptureSession().capture(captureBuilder.build(), captureCallback,
                        camera.getHandler().getHandler());
                // True means only that the request was queued, not that a picture was saved.
                return true;
            } catch (Exception e) {
                Logger.e("Camera2TakePicHelper", " takePicture ", e);
                return false;
            }
        }
        return false;
    }


    public CaptureCallback getCaptureCallback() {
        // Null until initCallback has run.
        return captureCallback;
    }

    private CaptureCallback captureCallback;

    public void initCallback() {

        // Each call replaces the previous callback; requests already submitted keep the old one.
        captureCallback = new CaptureCallback() {
            // Advances the focus / exposure / capture state machine
            private void updateState(CaptureResult result) {

                switch (captureState) {

                    case 1: {

                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // With no AF state the picture is taken at once, and unlike the locked
                        // branch captureState is left at 1.
                        if (afState == null) {
                            takePicture();
                        } else {
                            // Any other AF state, such as still scanning, does nothing and waits
                            // for a later result.
                            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                // Example: FOCUSED_LOCKED with AE SEARCHING goes to
                                // triggerPrecapture and state 2; with AE CONVERGED it goes
                                // straight to state 4 and the picture.
                                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    captureState = 4;
                                    takePicture();
                                } else {
                                    triggerPrecapture();
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A missing AE state also counts, so devices that report none do not stall
                        // here.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            captureState = 3;
                        }
                        break;
                    }
                    case 3: {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Any AE state other than PRECAPTURE, e.g. CONVERGED, ends the sequence;
                        // setting 4 first stops later results from matching a case.
                        if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            captureState = 4;
                            takePicture();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                // Runs before the listener check, so the state machine advances even with no
                // listener set.
                updateState(result);
                try {
                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (iso != null) {
                        lastIso = iso;
                    }
                    if (camera != null) {
                        CameraEventListener listener = camera.getCallback();
                        if (listener == null) {
                            return;
                        }
                        Integer autoFocusState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // Comparing the Integer with int constants unboxes it, so a result without
                        // AF state throws NullPointerException, which the catch logs; other AF
                        // states send no event.
                        if (autoFocusState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED || autoFocusState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            listener.onFocusStateChanged(1);
                        } else if (autoFocusState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || autoFocusState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
                            listener.onFocusStateChanged(2);
                        }
                    }
                } catch (Exception e) {
                    Logger.d("get iso error ", Log.getStackTraceString(e));
                }
            }

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult result) {

                // Partial results feed the same state machine, so a transition can happen before
                // the full result arrives.
                updateState(result);
            }

        };
    }


}
