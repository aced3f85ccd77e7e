/*
 * Reports whether the device has a front-facing camera as a map with a success flag and
 * hasFrontCamera. The check goes through the camera2 CameraManager and stores the answer in a
 * static field. That stored answer is only reused when a remote flow-control switch is on;
 * otherwise every call queries the cameras again.
 */
package com.melvetor.bg.helper.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Log;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;

public class CameraUtil {
    private static final String LOG_TAG = "CameraUtil";
    private static Boolean frontCameraCache = null;

    public static Map<String, Boolean> getCameraSupportInfo() {
        // Defaults are success true and hasFrontCamera false, and they stay unless the query
        // finishes or throws.
        Map<String, Boolean> cameraSupportInfo = new HashMap<String, Boolean>() {{
            put("success", true);
            put("hasFrontCamera", false);
        }};
        String flowKey = "notRetryGetFrontCameraAtNative";
        boolean canMem = ModuleApi.get(RemoteConfigApi.class).isFlowControl(flowKey, false);
        // The cache stays null until one query completes, so the first call always queries even
        // with the switch on.
        if (canMem && frontCameraCache != null) {
            cameraSupportInfo.put("hasFrontCamera", frontCameraCache);
            return cameraSupportInfo;
        }

        try {
            CameraManager manager = (CameraManager) AppContext.getContext().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            boolean hasFrontCamera = false;

            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == CameraMetadata.LENS_FACING_FRONT) {
                    hasFrontCamera = true;
                    break;
                }
            }

            cameraSupportInfo.put("hasFrontCamera", hasFrontCamera);
            frontCameraCache = hasFrontCamera;
            Log.i(LOG_TAG, "hasFrontCamera: " + frontCameraCache);
        } catch (Throwable e) {
            cameraSupportInfo.put("success", false);
        }

        return cameraSupportInfo;
    }
}
