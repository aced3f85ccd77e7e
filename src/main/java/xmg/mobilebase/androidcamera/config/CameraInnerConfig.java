/*
 * Holds camera tuning values that Gson fills from JSON, using the keys named in @SerializedName.
 * Any key missing from the JSON keeps the default set in the field initializer. CameraController
 * reads cameraApiType and cameraApiFallbackSdkVersion to choose between Camera1Impl and
 * Camera2Impl and to decide whether a fallback to Camera2 is allowed. @Keep stops a shrinker from
 * removing the class that Gson instantiates by reflection.
 */
package xmg.mobilebase.androidcamera.config;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CameraInnerConfig {
    /**
     * With value 2, createCameraImpl picks by SDK against the fallback version; any other value
     * gives Camera1 there. Value 1 also blocks switchToCamera2. Example: 0 selects Camera1 but
     * still allows a later switch to Camera2.
     */
    @SerializedName("camera_api_type")
    private int cameraApiType = 2;
    @SerializedName("is_support_zoom")
    private boolean isSupportZoom = true;
    @SerializedName("is_support_focus")
    private boolean isSupportFocus = true;
    @SerializedName("is_support_exposure_compensation")
    private boolean isSupportExposureCompensation = true;
    /**
     * Defaults to 3000 and has a setter, so it can change after loading.
     */
    @SerializedName("time_after_tap_focus")
    private int timeAfterTapFocus = 3000;
    @SerializedName("is_support_preview_fixed_fps")
    private boolean isSupportPreviewFixedFps = true;
    @SerializedName("is_open_auto_focus_face_priority")
    private boolean isOpenAutoFocusFacePriority = false;
    @SerializedName("is_capture_mode_assigned_by_dev")
    private boolean isCaptureModeAssignedByDev = false;
    @SerializedName("camera_api_fallback_sdk_version")
    private int cameraApiFallbackSdkVersion = 0; // 在SDK_SELECT_CAMERA_API模式下，如果运行的sdk版本小于这个sdk版本，则会采用Camera1，如果大于或等于此版本，则采用Camera2。其中默认值采用0，即默认采用Camera2
    /**
     * This field and close_need_wait_os_version are exposed only through closeNeedWait and
     * closeNeedWaitOsVersion, which use no get prefix.
     */
    @SerializedName("close_need_wait")
    private boolean close_need_wait = true;
    @SerializedName("close_need_wait_os_version")
    private int close_need_wait_os_version = 0;
    /**
     * The four capture thresholds default to ascending values 40, 70, 100, 200. They have getters
     * but no setters, so only the JSON can change them.
     */
    @SerializedName("capture_la_thresh")
    private int capture_la_thresh = 40;
    @SerializedName("capture_lb_thresh")
    private int capture_lb_thresh = 70;
    @SerializedName("capture_lc_thresh")
    private int capture_lc_thresh = 100;
    @SerializedName("capture_ld_thresh")
    private int capture_ld_thresh = 200;
    /**
     * The render-detect thresholds likewise ascend 15, 30, 70, 150 and are read-only after
     * loading.
     */
    @SerializedName("render_detect_la_thresh")
    private int render_detect_la_thresh = 15;
    @SerializedName("render_detect_lb_thresh")
    private int render_detect_lb_thresh = 30;
    @SerializedName("render_detect_lc_thresh")
    private int render_detect_lc_thresh = 70;
    @SerializedName("render_detect_ld_thresh")
    private int render_detect_ld_thresh = 150;

    public boolean closeNeedWait() {
        return close_need_wait;
    }

    public int closeNeedWaitOsVersion() {
        return close_need_wait_os_version;
    }

    public int getCameraApiFallbackSdkVersion() {
        return cameraApiFallbackSdkVersion;
    }

    public int getCameraApiType() {
        return cameraApiType;
    }

    public int getCaptureLaThresh() {
        return capture_la_thresh;
    }

    public int getCaptureLbThresh() {
        return capture_lb_thresh;
    }

    public int getCaptureLcThresh() {
        return capture_lc_thresh;
    }

    public int getCaptureLdThresh() {
        return capture_ld_thresh;
    }

    public boolean getIsCaptureModeAssignedByDev() {
        return isCaptureModeAssignedByDev;
    }

    public int getRenderDetectLaThresh() {
        return render_detect_la_thresh;
    }

    public int getRenderDetectLbThresh() {
        return render_detect_lb_thresh;
    }

    public int getRenderDetectLcThresh() {
        return render_detect_lc_thresh;
    }

    public int getRenderDetectLdThresh() {
        return render_detect_ld_thresh;
    }

    public int getTimeAfterTapFocus() {
        return timeAfterTapFocus;
    }

    public boolean isOpenAutoFocusFacePriority() {
        return isOpenAutoFocusFacePriority;
    }

    public boolean isSupportExposureCompensation() {
        return isSupportExposureCompensation;
    }

    public boolean isSupportFocus() {
        return isSupportFocus;
    }

    public boolean isSupportPreviewFixedFps() {
        return isSupportPreviewFixedFps;
    }

    public boolean isSupportZoom() {
        return isSupportZoom;
    }

    /**
     * Only a few fields have setters: API type, zoom, focus, exposure compensation, face-priority
     * autofocus and tap-focus time. Changing the API type after CameraController has read it does
     * not affect the impl already chosen.
     */
    public void setCameraApiType(int cameraApiType) {
        this.cameraApiType = cameraApiType;
    }

    public void setOpenAutoFocusFacePriority(boolean openAutoFocusFacePriority) {
        isOpenAutoFocusFacePriority = openAutoFocusFacePriority;
    }

    public void setSupportExposureCompensation(boolean supportExposureCompensation) {
        isSupportExposureCompensation = supportExposureCompensation;
    }

    public void setSupportFocus(boolean supportFocus) {
        isSupportFocus = supportFocus;
    }
    public void setSupportZoom(boolean supportZoom) {
        isSupportZoom = supportZoom;
    }

    public void setTimeAfterTapFocus(int timeAfterTapFocus) {
        this.timeAfterTapFocus = timeAfterTapFocus;
    }


}
