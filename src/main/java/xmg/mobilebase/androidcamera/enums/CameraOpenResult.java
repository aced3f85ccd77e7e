/*
 * Source-only int codes for the outcome of opening a camera. -1 means no result yet and 0 means
 * success. Codes 1 to 12 each name a point where opening failed: finding or choosing a camera id,
 * parameters, starting the preview, background or access limits, threads, disconnects, and camera2
 * session and device callbacks.
 */
package xmg.mobilebase.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraOpenResult {

    int DEFAULT = -1;
    int OK = 0; // 打开成功

    int OPEN_CAMERA_ID_ERROR = 1; //找不到需要的CameraId

    int SET_PARAMS_ERROR = 2;//设置相机层参数失败

    int START_PREVIEW_ERROR = 3;//开启预览失败

    int CHOOSE_CAMERA_ID_FAILED = 4; //选择CameraId失败
    int RETRIEVE_CAMERA_PARAMS_FAILED = 5; //初始化相机参数失败

    int OPEN_CAMERA_IN_BACKGROUND_ERROR = 6; //App处于后台，不能请求开启相机

    int OPEN_CAMERA_NO_ACCESS_FAILED = 7;

    int OPEN_CAMERA_THREAD_ERROR = 8;
    int OPEN_CAMERA_DISCONNECT_ERROR = 9;

    int OPEN_CAMERA2_SESSION_CALLBACK_UPDATE_PREVIEW_ERROR = 10;
    int OPEN_CAMERA2_SESSION_CALLBACK_UPDATE_PREVIEW_EXCEP = 11;
    int OPEN_CAMERA2_DEVICE_CALLBACK_START_PREVIEW_FAIL = 12;

}
