/*
 * Keeps a CameraReporter and gives its name as the business id, or "0" when the name is null.
 */
package xmg.mobilebase.androidcamera.reporter;

import camera.stats.CameraReporter;

public class CameraSessionEvent extends BaseCameraEvent
{
    /**
     * Names in the order of CameraOpenResult codes 0 to 6, so a code can index its name.
     */
    private static String[] openResultNames = {"OPEN_CAMERA_OK", "OPEN_CAMERA_ID_ERROR", "SET_PARAMS_ERROR",
            "START_PREVIEW_ERROR", "CHOOSE_CAMERA_ID_FAILED", "RETRIEVE_CAMERA_PARAMS_FAILED",
            "OPEN_CAMERA_IN_BACKGROUND_ERROR"};
    private int status = 1;
    private boolean enabled = true;

    private CameraReporter session;

    public CameraSessionEvent(CameraReporter session) {
        this.session = session;
    }

    public String getBusinessId() {
        return session.getName() == null ? "0" : session.getName();
    }
}
