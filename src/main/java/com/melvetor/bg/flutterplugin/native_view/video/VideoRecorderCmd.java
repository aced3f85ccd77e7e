/*
 * Maps a capture device position code to a camera facing value and tests whether the code is the
 * front camera.
 */
package com.melvetor.bg.flutterplugin.native_view.video;

class VideoRecorderCmd {
    public @interface CaptureDevicePosition {
        int UNKNOWN_CAMERA_ID = 0;
        int BACK_CAMERA_ID = 1;
        int FRONT_CAMERA_ID = 2;
    }

    /**
     * Unknown gives -1, front gives 1, and back or any unlisted code gives 0; for example, 5 maps
     * to 0.
     */
    public static int toCameraFacing(int captureDevicePosition) {
        switch (captureDevicePosition) {
            case CaptureDevicePosition.UNKNOWN_CAMERA_ID:
                return -1;
            case CaptureDevicePosition.FRONT_CAMERA_ID:
                return 1;
            default:
                return 0;
        }
    }

    public static boolean isFrontCamera(int captureDevicePosition) {
        return CaptureDevicePosition.FRONT_CAMERA_ID == captureDevicePosition;
    }
}
