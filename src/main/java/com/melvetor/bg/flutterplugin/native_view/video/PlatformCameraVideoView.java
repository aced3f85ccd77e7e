/*
 * Backs a Flutter platform view that shows a live camera preview and answers method-channel calls
 * for taking photos, recording video, setting the flash, switching cameras, saving videos, making
 * video covers and combining images. The constructor reads the creation params to choose one of
 * two paths. When the CameraX flag is on and the action is "photo", a PlatformCameraView owns the
 * preview and receives every method call. Otherwise this class builds its own CameraController and
 * CameraPreviewController and handles each call itself. On both paths the camera starts only once
 * permissions are held, and a grant reported through the permission callback starts it. Recording
 * calls share startTime, stopTime and pendingStopResult, and heavy image work runs in the
 * background with replies posted back to the main thread.
 */
package com.melvetor.bg.flutterplugin.native_view.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.camera.view.PreviewView;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.DirUtil;
import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.flutterplugin.native_view.camera.PlatformCameraView;
import com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin.PddGallerySaverPlugin;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.permission.PermissionResultCallback;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.utils.CollectionUtils;
import com.melvetor.bg.utils.MediaScanUtils;

import callback.CameraCloseListener;
import camera.callback.CameraStopListener;
import camera.callback.FormatCallback;
import camera.callback.FrameCallback;

import app.camera.CameraFlags;
import app.camera.PreviewConfig;
import app.camera.RecordConfig;

import app.debug.DebugHelper;

import app.gl.BitmapTextureFilter;

import com.melvetor.bg.flutterplugin.native_view.ImageMetadataWriter;
import com.melvetor.bg.flutterplugin.native_view.ImageProcessor;
import com.melvetor.bg.flutterplugin.native_view.WatermarkPositioner;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.flutter.views.ActivityHolder;

import app.convert.BoolIntParser;

import app.report2.ErrorReporter2;

import app.camera2.CameraSize;

import app.channel.TmsChannel;

import app.thread.ThreadUtil2;

import app.toast.ToastUtil;

import xmg.mobilebase.androidcamera.AudioRecorder;
import xmg.mobilebase.androidcamera.CameraController;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;
import xmg.mobilebase.media_core_api.IntOperation;

public class PlatformCameraVideoView implements PlatformView,
        MethodChannel.MethodCallHandler, View.OnAttachStateChangeListener {

    /**
     * Taken from ActivityHolder, not from the Context passed to the constructor. When it is null,
     * hasPermissions returns false and several handlers reply at once without doing their work.
     */
    private Activity activity;
    private int viewId;
    /**
     * Raw creation params from Flutter. The constructor reads them, and on the CameraX photo path
     * they are passed on unchanged to PlatformCameraView.
     */
    Map<String, Object> params;
    private MethodChannel methodChannel;
    private View rootView;
    /**
     * Set by the permission flow. Once true, hasPermissions returns true without asking the system
     * again, so a permission revoked later is not noticed by this check.
     */
    private boolean permissionGranted = false;
    /**
     * Stays "photo" unless the params carry a string. Any other value is treated as video mode,
     * which adds RECORD_AUDIO to the permission lists and uses the video resolution.
     */
    private String actionType = "photo";
    private boolean useCameraxSdk;


    /**
     * Both times come from SystemClock.elapsedRealtime in milliseconds. stopTime is -1 while a
     * recording runs and is set when the recorder reports that it is ready or has failed.
     */
    private long startTime;
    private long stopTime;

    /**
     * Built lazily by getPermissionDialog and reused, so only one rationale dialog exists per
     * view.
     */
    private AlertDialog permissionDialog;

    private PlatformCameraView cameraView;
    private PreviewView previewView;
    /**
     * True only when useCameraxSdk is on and actionType is "photo". In that case cameraController
     * and cameraPreviewController are never created, and onMethodCall forwards every call to
     * cameraView.
     */
    private boolean usePlatformCameraView;
    /**
     * Raw position value from Flutter. VideoRecorderCmd turns it into a camera facing and into the
     * front-camera flag used for pictures.
     */
    private int cameraPosition;
    /**
     * A stopRecord result parked until the recorder callback answers it with the video path or an
     * error code. It is cleared after it is answered.
     */
    private MethodChannel.Result pendingStopResult;


    public PlatformCameraVideoView(Context context,
                                   BinaryMessenger messenger,
                                   int viewId,
                                   Map<String, Object> params) {
        // The Context argument is only used later by setupVideoRecord to create the controllers;
        // permissions, dialogs and file paths all go through this activity.
        this.activity = ActivityHolder.getActivity();

        this.viewId = viewId;
        this.params = params;


        // The instanceof check keeps the default "photo" when the key is missing or is not a
        // string.
        if (params.get("actionType") instanceof String) {
            actionType = (String) params.get("actionType");
        }

        // BoolIntParser gives true when the value is missing, so the CameraX path is the default
        // for photo mode.
        useCameraxSdk = BoolIntParser.parseBoolean(params.get("useCameraxSdk"), true);
        usePlatformCameraView = useCameraxSdk && actionType.equals("photo");

        // Defaults to 1 when the param is absent. It is stored as given and only converted when
        // the camera is configured.
        int isCameraFacingFront = BoolIntParser.parseInt(params.get("captureDevicePosition"), 1);
        cameraPosition = isCameraFacingFront;

        // Each view id gets its own channel name, so several camera views can exist at once
        // without their calls mixing.
        String channel = "com.xunmeng.tms.native_view_plugin/" + viewId;
        methodChannel = new MethodChannel(messenger, channel);
        methodChannel.setMethodCallHandler(this);


        if (usePlatformCameraView) {
            cameraView = new PlatformCameraView(activity, viewId, params);
            previewView = cameraView.getPreviewView();

            // Registering here makes attaching the preview to a window call
            // onViewAttachedToWindow, which is where analyze-capture mode starts the camera.
            previewView.addOnAttachStateChangeListener(this);


            // In analyze-capture mode, starting the camera is left until the preview is attached.
            // The other CameraX mode starts it, or asks for permission, right away.
            if (!cameraView.isUseAnalyzeCapturePhoto()) {
                if (hasPermissions()) {
                    startCamera(null);
                } else {
                    ensurePermissions();
                }
            }
        } else {
            // Must run before startCamera, because on this path startCamera and every handler use
            // the controllers that setupVideoRecord creates.
            setupVideoRecord(context);
            if (hasPermissions()) {
                startCamera(null);
            } else {
                ensurePermissions();
            }
        }
    }

    /**
     * Created only in setupVideoRecord, so it stays null on the CameraX photo path.
     */
    private CameraController cameraController;
    /**
     * Set to 1 or 2 in setupVideoRecord. handleTakePicture uses it to choose between the buffered
     * and the plain parameterized capture.
     */
    private int cameraVersion;

    @Override
    public void onViewAttachedToWindow(View v) {

        // Only analyze-capture mode reacts to attaching. Because attach can happen more than once,
        // startCamera or the permission request can run again on each attach.
        if (cameraView != null && cameraView.isUseAnalyzeCapturePhoto()) {
            if (hasPermissions()) {
                startCamera(null);
            } else {
                ensurePermissions();
            }
        }
    }

    /**
     * Nothing is released on detach. The camera is closed by stopRunning or by dispose.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {


    }


    /**
     * Reads remote config to pick the camera API version and the capture sizes, builds the two
     * controllers, links them, and prepares the per-frame watermark operation used by
     * prepareWatermark.
     */
    private void setupVideoRecord(Context context) {
        if (activity == null) {
            return;
        }


        // Defaults to version 1. Version 2 is chosen only when the remote JSON list contains this
        // device's Build.MODEL; for example the list ["M1"] on a device whose model is "M1" gives
        // 2. A parse error keeps 1 and is logged and reported.
        cameraVersion = 1;
        try {
            String listStr = ModuleApi.get(RemoteConfigApi.class).get("camera.useCamera2ModelList", "");
            if (!StringUtil.isEmpty(listStr)) {
                List list = JsonUtils.fromJson(listStr, List.class);
                if (CollectionUtils.isNotEmpty(list) && list.contains(Build.MODEL)) {
                    cameraVersion = 2;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "useCamera2ModelList error", e);
            ErrorReporter2.reportError("setupVideoRecord", "useCamera2ModelList error: " + e.getMessage());
        }

        // Default sizes are 1080x1440 for photos and 720x1280 for video. The remote keys can
        // override them.
        int frontPhotoResolutionWidth = ModuleApi.get(RemoteConfigApi.class).getInt("camera.photoResolutionWidth", 1080);
        int frontPhotoResolutionHeight = ModuleApi.get(RemoteConfigApi.class).getInt("camera.photoResolutionHeight", 1440);

        int videoResolutionWidth = ModuleApi.get(RemoteConfigApi.class).getInt("camera.videoResolutionWidth", 720);
        int videoResolutionHeight = ModuleApi.get(RemoteConfigApi.class).getInt("camera.videoResolutionHeight", 1280);

        try {
            // Devices in the low-resolution list get a smaller photo size, 720x960 by default. The
            // video size is left as it was.
            String listStr = ModuleApi.get(RemoteConfigApi.class).get("camera.useLowResolutionModelList", "");
            if (!StringUtil.isEmpty(listStr)) {
                List list = JsonUtils.fromJson(listStr, List.class);
                if (CollectionUtils.isNotEmpty(list) && list.contains(Build.MODEL)) {
                    frontPhotoResolutionWidth = ModuleApi.get(RemoteConfigApi.class).getInt("camera.photoLowResolutionWidth", 720);
                    frontPhotoResolutionHeight = ModuleApi.get(RemoteConfigApi.class).getInt("camera.photoLowResolutionHeight", 960);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "useLowResolutionModelList error", e);
            ErrorReporter2.reportError("setupVideoRecord", "useLowResolutionModelList error: " + e.getMessage());
        }

        // The preview controller starts with all three flags off, and its camera is attached just
        // below.
        cameraPreviewController = CameraPreviewController.create(context, CameraFlags.newBuilder()
                .setEnabled(false)
                .setFlipped(false)
                .setActive(false)
                .build());
        // The same size is used for both the preview size and the max size; buildCameraSize picks
        // the photo or the video pair. The YUV type is 1 only when the remote flow-control key is
        // on, and 0 otherwise.
        cameraController = CameraController.create(context, PreviewConfig.newBuilder()
                .setTestEnv(DebugHelper.isTestEnvType())
                .setCameraVersion(cameraVersion)
                .setFacing(VideoRecorderCmd.toCameraFacing(cameraPosition))
                .setActivity(activity)
                .setPreviewSize(buildCameraSize(frontPhotoResolutionWidth, frontPhotoResolutionHeight, videoResolutionWidth, videoResolutionHeight))
                .setMaxSize(buildCameraSize(frontPhotoResolutionWidth, frontPhotoResolutionHeight, videoResolutionWidth, videoResolutionHeight))
                .setYuvType(ModuleApi.get(RemoteConfigApi.class).isFlowControl("camera.enableByteArrayYuvType", false) ? 1 : 0)
                .build());

        // The controller must be linked before getPreviewView and getXCamera are used. rootView
        // becomes the view that getView returns on this path.
        cameraPreviewController.setXCamera(cameraController);
        rootView = cameraPreviewController.getPreviewView();
        cameraPreviewController.getXCamera().setCloseFinishListener(stopListener);
        cameraPreviewController.getXCamera().setPreviewListener(formatCallback);

        // Runs for each frame texture once prepareWatermark installs it as the processor. It draws
        // through the current filter and returns 0 when no filter has been set yet.
        intOperation = new IntOperation() {
            @Override
            public int compute(int textureId, int width, int height) {
                if (filter != null) {
                    return filter.renderFrame(textureId, width, height);
                }
                return 0;
            }
        };
    }

    @NonNull
    private CameraSize buildCameraSize(int frontW, int frontH, int videoW, int videoH) {
        // For example, with actionType "video" and the defaults above, the size is 720x1280. With
        // "photo" on a low-resolution device it is 720x960.
        int w = "photo".equals(actionType) ? frontW : videoW;
        int h = "photo".equals(actionType) ? frontH : videoH;
        return new CameraSize(w, h);
    }

    /**
     * Only logs the preview size, rotation and frame rate that the camera reports; no state
     * changes here.
     */
    private final FormatCallback formatCallback = new FormatCallback() {

        @Override
        public void onPreviewSizeUpdated(int width, int height, int rotation) {
            Log.d(TAG, "onPreviewSizeUpdated width:%d height:%d cameraOrientation:%d", width, height, rotation);
        }

        @Override
        public void onPreviewFpsUpdated(int fps) {
            Log.d(TAG, "onPreviewFpsUpdated: " + fps);
        }

    };

    /**
     * Set as the close-finish listener in setupVideoRecord. It only logs.
     */
    private final CameraStopListener stopListener = new CameraStopListener() {
        @Override
        public void onStop() {
            Log.d(TAG, "onStopPreview");
        }
    };

    /**
     * Replaced on every startRecord that carries a watermark image. It is left in place when the
     * next recording has none, but then no processor uses it.
     */
    private BitmapTextureFilter filter;

    /**
     * Created once in setupVideoRecord and installed as the frame processor only by
     * prepareWatermark.
     */
    private IntOperation intOperation;

    /**
     * Returns null when there is no activity. The dialog cannot be cancelled by the back key or by
     * touching outside it, so the only way out is the button, which asks for the permissions
     * again.
     */
    private AlertDialog getPermissionDialog() {
        if (permissionDialog == null && activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false)
                    .setMessage("photo".equals(actionType) ? "水印相机需要开启相机和存储权限" : "水印相机需要开启相机、麦克风和存储权限")
                    .setPositiveButton("开启", (dialog, which) -> {
                        // 注意这里是直接申请权限
                        requestCameraPermissions();
                    });
            permissionDialog = builder.create();
            permissionDialog.setCanceledOnTouchOutside(false);
        }
        return permissionDialog;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showPermissionDialog() {
        AlertDialog dialog = getPermissionDialog();
        // Checking isShowing keeps repeated denials from calling show again on a dialog that is
        // already open.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestCameraPermissions() {
        // request permission
        String[] permissions;
        // Photo mode asks for camera and storage. Any other mode also asks for the microphone.
        // These lists must match the ones checked in hasPermissions.
        if ("photo".equals(actionType)) {
            permissions = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        // Only FlutterMainActivity returns a result through a callback. Any other activity gets a
        // plain requestPermissions call with a request code made from viewId plus a fixed offset,
        // and this class has no handler for that result.
        if (activity instanceof FlutterMainActivity) {
            ((FlutterMainActivity) activity).requestPermissionsWithCallback(permissions, new PermissionResultCallback() {
                @Override
                public void onPermissionResult(int requestCode, boolean granted, boolean showDialog) {
                    // A denial with showDialog set shows the rationale dialog again. A denial
                    // without it shows a long toast, with the app name, telling the user to turn
                    // on the permissions in system settings.
                    if (!granted) {
                        if (showDialog) {
                            permissionGranted = false;
                            showPermissionDialog();
                        } else {
                            permissionGranted = false;

                            if ("photo".equals(actionType)) {
                                String msg = String.format("水印相机需要开启相机和存储权限，请在【设置-应用-%s-权限】中开启", AppNameUtil.getAppName(activity));
                                ToastUtil.showLongToast(msg);
                            } else {
                                String msg = String.format("水印相机需要开启相机、麦克风和存储权限，请在【设置-应用-%s-权限】中开启", AppNameUtil.getAppName(activity));
                                ToastUtil.showLongToast(msg);
                            }
                        }
                    } else {
                        // A grant is cached in permissionGranted and starts the camera with no
                        // channel result to answer.
                        permissionGranted = true;
                        startCamera(null);
                    }
                }
            });
        } else if (activity != null) {
            int temp = 513469480;
            activity.requestPermissions(permissions, viewId + temp);
        }
    }

    /**
     * Below Android M nothing is done, since hasPermissions already returns true there. When
     * permissions are already held it only sets the flag; starting the camera is left to the
     * caller or to the permission callback.
     */
    private void ensurePermissions() {
        // request permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermissions()) {
                permissionGranted = true;
            } else {
                requestCameraPermissions();
            }
        }
    }

    /**
     * On the CameraX path it hands off to cameraView and never replies to result. On the
     * controller path it opens the camera and answers a non-null result with true when it opens or
     * false on error, both posted to the main thread. A null result is allowed, for internal
     * starts.
     */
    private void startCamera(final MethodChannel.Result result) {

        if (usePlatformCameraView) {
            if (cameraView != null) cameraView.startCameraProvider();
            return;
        }

        cameraController.openCamera(new FrameCallback() {

            @Override
            public void onCameraOpened() {
                if (result != null) {
                    ThreadUtil2.runOnMainThread(() -> replyTrue(result));
                }
                Log.d(TAG, "onCameraOpened");

            }

            @Override
            public void onError(int error) {
                if (result != null) {
                    ThreadUtil2.runOnMainThread(() -> replyFalse(result));
                }
                Log.d(TAG, "onCameraOpenError");
                // The numeric error code from the camera is included in the report.
                ErrorReporter2.reportError("onStartCameraError", "onCameraOpenError: " + error);
            }
        });
    }

    /**
     * Mirrors startCamera: the CameraX path unbinds without replying. The controller path answers
     * true once the close callback fires; there is no false reply here.
     */
    public void stopCamera(final MethodChannel.Result result) {
        if (usePlatformCameraView) {
            if (cameraView != null) cameraView.unbindCamera();
            return;
        }
        cameraController.closeCameraWithListener(new CameraCloseListener() {
            @Override
            public void onCameraClosed() {
                if (result != null) {
                    ThreadUtil2.runOnMainThread(() -> replyTrue(result));
                }
                Log.d(TAG, "onCameraClosed");
            }
        });
    }

    /**
     * Returns true when the flag is cached, when running below Android M, or when every permission
     * for the current mode is granted. With no activity it returns false.
     */
    private boolean hasPermissions() {
        if (activity == null) return false;

        if ("photo".equals(actionType)) {
            return permissionGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ((activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            && (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    );
        } else {
            return permissionGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    ((activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            && (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            && (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    );
        }
    }


    /**
     * Copies the recorded file into the album directory under the name water_<id>_<ms>.mp4, where
     * <id> is read from the key-value store and <ms> is the current time, then asks the media
     * scanner to index it and replies true.
     */
    private void saveVideo(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (activity == null) {
            // With no activity it still replies true, but nothing is copied.
            ThreadUtil2.runOnMainThread(() -> replyTrueDelayed(result));
            return;
        }
        String videoPath = call.argument("videoPath");
        String albumName = call.argument("albumName");
        try {
            String accountId = ModuleApi.get(KvStoreProvider.class)
                    .custom(new TmsChannel()).getString("pdd_id");
            String albumDir = DirUtil.getDir(albumName);

            File watermarkedFile = new File(albumDir, "water_" + accountId + "_" + System.currentTimeMillis() + ".mp4");

            // The source file at videoPath is copied, not moved, so it stays where it was.
            DirUtil.copyFile(videoPath, watermarkedFile.getPath());

            //save to android media
            MediaScanUtils.broadcastMediaScan(activity, watermarkedFile.getPath());
            ThreadUtil2.runOnMainThread(() -> replyTrue(result));
        } catch (IOException e) {
            Log.e(TAG, "onSaveVideo", e);
            // An IOException from getting the directory or copying the file replies false on the
            // calling thread and is logged and reported.
            boolean isSuccess = false;
            result.success(isSuccess);
            ErrorReporter2.reportError("onSaveVideoError", e.getMessage());
        }
    }


    /**
     * A missing flashMode counts as 0. Success replies null, and any exception is answered as an
     * error with code "-1" and the message added to the method name.
     */
    private void handleSetFlashMode(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Integer flashMode = call.argument("flashMode");
        if (flashMode == null) flashMode = 0;
        try {
            applyFlashMode(flashMode);
            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "setFlashMode", e);
            result.error("-1", "setFlashMode" + e.getMessage(), null);
            ErrorReporter2.reportError("setFlashModeError", e.getMessage());
        }
    }

    /**
     * The torch call uses the same mode mapping and camera call as the flash call, reading its
     * value from the "torchMode" argument instead.
     */
    private void handleSetTorchMode(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Integer flashMode = call.argument("torchMode");
        if (flashMode == null) flashMode = 0;
        try {
            applyFlashMode(flashMode);
            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "setTorchMode", e);
            result.error("-1", "setTorchMode" + e.getMessage(), null);
            ErrorReporter2.reportError("setTorchModeError", e.getMessage());
        }
    }

    /**
     * Maps mode 0, 1, 2 to setFlashMode 0, 2, 3. Any other value makes no call.
     */
    private void applyFlashMode(Integer flashMode) {
        // Switching on the Integer unboxes it, so callers must pass a value that is not null; both
        // handlers replace null with 0 first.
        switch (flashMode) {
            case 0:
                cameraController.setFlashMode(0);
                break;
            case 1:
                cameraController.setFlashMode(2);
                break;
            case 2:
                cameraController.setFlashMode(3);
                break;
        }
    }

    /**
     * A missing position counts as 1. The camera is stopped, the new facing is written into the
     * camera config, and the camera is started again so that it reopens with that facing. The
     * reply is sent right after these calls, without waiting for the camera to open.
     */
    private void handleSwitchCapturePosition(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            Integer isCameraFacingFront = call.argument("captureDevicePosition");
            cameraPosition = isCameraFacingFront == null ? 1 : isCameraFacingFront;
            stopCamera(null);
            cameraController.getCameraConfig().setFacing(VideoRecorderCmd.toCameraFacing(cameraPosition));
            startCamera(null);
            result.success(null);

        } catch (Exception e) {
            Log.e(TAG, "switchCapturePosition", e);
            result.error("-1", "switchCapturePosition" + e.getMessage(), null);
            ErrorReporter2.reportError("switchCapturePosition", e.getMessage());
        }
    }

    /**
     * Reads the foreground image bytes, the background image path, the metadata fields and the
     * compress level, which defaults to 50. With no activity it replies null at once.
     */
    private void handleCombinedPictures(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (activity == null) {
            result.success(null);
            return;
        }
        byte[] image = call.argument("foregroundImage");
        String imagePath = call.argument("backgroundImagePath");
        String secretCode = call.argument("secretCode");
        String longitude = call.argument("longitude");
        String latitude = call.argument("latitude");

        //压缩等级
        Integer compressLevel = call.argument("compressLevel");
        if (compressLevel == null) compressLevel = 50;

        // The lambda below needs a variable that is effectively final, so the level is copied once
        // its default has been applied.
        Integer finalCompressLevel = compressLevel;
        try {
            // Work runs off the main thread. A failure inside the task is answered with null there.
            ThreadUtil2.runInBackground(() -> {
                try {
                    compressPictures(image, imagePath, finalCompressLevel, secretCode, latitude, longitude, result);
                } catch (Exception e) {
                    Log.e(TAG, "compressPictures", e);
                    ThreadUtil2.runOnMainThread(() -> replyNull(result));
                    ErrorReporter2.reportError("compressPicturesError", e.getMessage());
                }
            });
        } catch (Exception e) {
            // Catches a failure to schedule the background task and replies null, so the Dart side
            // is not left waiting.
            ThreadUtil2.runOnMainThread(() -> replyNull(result));
            ErrorReporter2.reportError("compressPicturesError", e.getMessage());
        }

    }

    /**
     * Decodes the foreground, loads the background at the foreground's size, scales the foreground
     * to the loaded background's size and draws it on top. It then saves a JPEG named <ms>.jpg in
     * the cache directory and optionally writes metadata. Any exception thrown here, such as a
     * latitude that does not parse, ends in the caller's catch and a null reply.
     */
    private void compressPictures(byte[] image, String imagePath, Integer compressLevel,
                                  String secretCode, String latitude, String longitude, MethodChannel.Result result) {
        long t0 = System.currentTimeMillis();
        // The length is guarded so that a missing image passes length 0 instead of reading
        // image.length.
        Bitmap foregroundBitmap = BitmapFactory.decodeByteArray(image, 0, image != null ? image.length : 0);
        // Image bytes that cannot be decoded reply null and stop before the background is loaded.
        if (foregroundBitmap == null) {
            ThreadUtil2.runOnMainThread(() -> replyNull(result));
            return;
        }

        Bitmap selectedBitmap = ImageProcessor.loadBitmap(imagePath, foregroundBitmap.getWidth(), foregroundBitmap.getHeight());

        Bitmap watermarkedBitmap = ImageProcessor.combine(selectedBitmap,
                ImageProcessor.scaleBitmap(foregroundBitmap, selectedBitmap.getWidth(), selectedBitmap.getHeight(), false, 0));
        // 获取当前应用的缓存目录
        File cacheDir = activity.getCacheDir();

        File watermarkedFile = new File(cacheDir, System.currentTimeMillis() + ".jpg");

        // compressLevel is passed to ImageProcessor.saveBitmap as the quality for the saved file.
        ImageProcessor.saveBitmap(watermarkedBitmap, watermarkedFile.getPath(), compressLevel);


        // Metadata is written only when a secret code is given. Latitude and longitude become null
        // when empty, and otherwise must parse as doubles.
        if (StringUtil.isNotEmpty(secretCode)) {
            ImageMetadataWriter.writeMetadata(watermarkedFile.getPath(), secretCode,
                    StringUtil.isNotEmpty(latitude) ? Double.parseDouble(latitude) : null,
                    StringUtil.isNotEmpty(longitude) ? Double.parseDouble(longitude) : null);
        }
        long t1 = System.currentTimeMillis();
        Log.d(TAG, "compressPictures time:" + (t1 - t0));
        // The reply is posted to the main thread because this method runs on a background thread.
        ThreadUtil2.runOnMainThread(() -> replyFilePath(result, watermarkedFile));
    }

    /**
     * Position defaults to 2 and compress level to 100. When a watermark image, or both width and
     * height, are given, a parameterized capture runs, buffered for camera version 1 and plain for
     * version 2. Otherwise a raw frame is written to a file through the frame dispatcher. This
     * method does not reply on success; result is handed to the helper, and only an exception
     * replies null here.
     */
    public void handleTakePicture(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            byte[] view = call.argument("watermarkView");
            String secretCode = call.argument("secretCode");
            String longitude = call.argument("longitude");
            String latitude = call.argument("latitude");
            Integer compressLevel = call.argument("compressLevel");
            Double width = call.argument("imageWidth");
            Double height = call.argument("imageHeight");
            Integer position = call.argument("position");
            if (position == null) position = 2;

            if (compressLevel == null) compressLevel = 100;

            if (view != null || (width != null && height != null)) {
                if (cameraVersion == 1) {
                    CameraPictureHelper.takePictureForParamsBuffered(activity, cameraPreviewController.getXCamera(), result, secretCode, latitude, longitude, view, height, width, compressLevel, position, VideoRecorderCmd.isFrontCamera(cameraPosition));
                } else {
                    CameraPictureHelper.takePictureForParams(activity, cameraPreviewController.getXCamera(), result, secretCode, latitude, longitude, view, height, width, compressLevel, position, VideoRecorderCmd.isFrontCamera(cameraPosition));
                }
            } else {
                CameraPictureHelper.takePictureToFile(activity, cameraPreviewController.getFrameDispatcher(), result, secretCode, latitude, longitude);
            }

        } catch (Exception e) {
            Log.e(TAG, "takePictureForParams", e);
            result.success(null);
            ErrorReporter2.reportError("takePictureForParamsError", e.getMessage());
        }
    }

    /**
     * Sets up the watermark first so the frame processor is in place before frames are recorded.
     * Each recording goes to the same cache file, which is deleted first so an old video is never
     * returned.
     */
    public void handleStartRecord(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (activity == null) {
            result.success(false);
            return;
        }

        prepareWatermark(call);

        String secretCode = call.argument("secretCode");
        RecordConfig config = RecordConfig.newBuilder().setSecretCode(secretCode).build();
        File tempDir = activity.getCacheDir();
        File tempFile = new File(tempDir, "tms_temp_video.mp4");
        if (tempFile.exists()) tempFile.delete();

        // Once a stop result has been answered, this flag stops a second recorder callback from
        // answering it again while the remote switch is on, which is the default.
        final AtomicBoolean replied = new AtomicBoolean(false);//避免双重回复

        // 判断开关是否开启
        boolean shouldFixDoubleReplyCrash = ModuleApi.get(RemoteConfigApi.class)
                .isFlowControl("camera.fixRecordReplyAlreadySubmittedCrash", true);

        // The recorder calls onReady when the recording has finished and the file is written.
        // onProgress is handled here as a failure that carries an error code.
        cameraPreviewController.getRecordController().startRecord(AudioRecordMode.SYSTEM_RECORD_MODE, config, tempFile.getPath(), new AudioRecorder.RecorderCallback() {
            @Override
            public void onReady() {
                Log.d(TAG, "onRecorded");

                stopTime = SystemClock.elapsedRealtime();

                // Only a stopRecord that is waiting is answered, with the temp file path. The
                // didStopRecording event below is sent to Dart either way.
                if (pendingStopResult != null) {
                    if (!shouldFixDoubleReplyCrash || !replied.get()) {
                        pendingStopResult.success(tempFile.getPath());
                        replied.set(true);
                        pendingStopResult = null;
                    }
                }
                if (methodChannel != null) {

                    methodChannel.invokeMethod("didStopRecording", new HashMap<String, String>() {
                        {
                            put("videoPath", tempFile.getPath());
                        }
                    });
                }
            }

            @Override
            public void onProgress(int errorCode) {
                Log.d(TAG, "onRecordError: " + errorCode);
                stopTime = SystemClock.elapsedRealtime();

                // The error code is sent as the error's code string, with an empty message and
                // empty details.
                if (pendingStopResult != null) {
                    if (!shouldFixDoubleReplyCrash || !replied.get()) {
                        pendingStopResult.error(String.valueOf(errorCode), "", "");
                        replied.set(true);
                        pendingStopResult = null;
                    }
                }
                if (methodChannel != null) {
                    methodChannel.invokeMethod("didErrorRecording", null);
                }
                ErrorReporter2.reportError("startRecordError", "onRecordError: " + errorCode);
            }
        });

        // The reply and the didStartRecording event go out right after startRecord is called,
        // without waiting for the recorder to report anything.
        result.success(true);
        if (methodChannel != null) {
            methodChannel.invokeMethod("didStartRecording", null);
        }
        // Setting stopTime to -1 makes getRecordingTime measure against the current time until a
        // callback sets a real stop time.
        stopTime = -1;
        startTime = SystemClock.elapsedRealtime();

    }

    /**
     * If the recorder is not active and the remote switch is on (it is by default), it replies an
     * empty string at once. Otherwise the result is parked and the recorder is released, and the
     * onReady or onProgress callback answers it.
     */
    public void handleStopRecord(@NonNull MethodChannel.Result result) {

        if (!cameraPreviewController.getRecordController().isActive() && ModuleApi.get(RemoteConfigApi.class)
                .isFlowControl("enableStopRecordOpt", true)) {
            result.success("");
        } else {
            pendingStopResult = result;
            cameraPreviewController.getRecordController().release();
        }
    }

    /**
     * Created in setupVideoRecord together with cameraController, and destroyed in dispose.
     */
    private CameraPreviewController cameraPreviewController;

    /**
     * Uses stopTime only when it is positive, otherwise the current time. For example, a startTime
     * of 10000 and a stopTime of 25000 give 15000 ms, and while recording (stopTime -1) the value
     * keeps growing.
     */
    private void handleGetRecordingTime(MethodChannel.Result result) {
        long endTime = stopTime > 0 ? stopTime : SystemClock.elapsedRealtime();
        result.success(endTime - startTime);
    }

    /**
     * The CameraX path returns the preview from cameraView. The controller path returns the view
     * taken from the preview controller in setupVideoRecord.
     */
    @Override
    public View getView() {
        if (usePlatformCameraView)
            return cameraView != null ? cameraView.getPreviewView() : rootView;
        else
            return rootView;
    }

    /**
     * The channel handler is removed first, so no calls arrive while the cameras are being torn
     * down. Each resource is checked for null because only one of the two paths creates it.
     */
    @Override
    public void dispose() {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }

        if (cameraController != null) {
            cameraController.dispose();
        }

        if (cameraPreviewController != null) {
            cameraPreviewController.destroy();
        }

        if (usePlatformCameraView) {
            if (this.cameraView != null) {
                this.cameraView.release();
            }
        }
    }

    /**
     * Without a watermark image the frame processor is removed and the recording has no overlay.
     * Otherwise the canvas defaults to 720x1280 and the position to 2, the decoded image is placed
     * on that canvas, and a new filter is installed through intOperation.
     */
    private void prepareWatermark(@NonNull MethodCall call) {
        byte[] watermarkImage = call.argument("watermarkImage");
        if (watermarkImage == null) {
            cameraPreviewController.setAfProcessor(null);
            return;
        }
        Double height = call.argument("canvasHeight");
        if (height == null) height = 1280d;
        Double width = call.argument("canvasWidth");
        if (width == null) width = 720d;
        Integer position = call.argument("position");
        if (position == null) position = 2;

        // intValue truncates, so a canvas width of 720.9 becomes 720.
        Bitmap watermark = WatermarkPositioner.place(BitmapFactory.decodeByteArray(watermarkImage, 0, watermarkImage.length), (width.intValue()), (height.intValue()), position);
        filter = new BitmapTextureFilter(watermark);
        cameraPreviewController.setAfProcessor(intOperation);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String methodName = call.method;

        // On the CameraX photo path every method, including names that this class also handles, is
        // forwarded to cameraView and never reaches the switch below.
        if (usePlatformCameraView) {
            if (this.cameraView != null) {
                this.cameraView.onMethodCall(call, result);
            }
            return;
        }

        switch (methodName) {
            case "startRecord":
                handleStartRecord(call, result);
                break;
            case "stopRecord":
                handleStopRecord(result);
                break;
            case "takePicture":
                handleTakePicture(call, result);
                break;
            case "getVideoCover":
                handleGetVideoCover(call, result);
                break;
            case "combinedPictures":
                handleCombinedPictures(call, result);
                break;
            // Zoom and focus (below) are not supported on this path, but they are answered with
            // null so the Dart call completes.
            case "zoomFactor":
                result.success(null);
                break;
            case "setFlashMode":
                handleSetFlashMode(call, result);
                break;

            case "getRecordingTime":
                handleGetRecordingTime(result);
                break;
            case "setTorchMode":
                handleSetTorchMode(call, result);
                break;
            case "saveVideo":
                saveVideo(call, result);
                break;
            case "switchCapturePosition":
                handleSwitchCapturePosition(call, result);
                break;
            case "focusAtPoint":
                result.success(null);
                break;
            case "startRunning":
                startCamera(result);
                break;
            case "stopRunning":
                stopCamera(result);
                break;
            case "takePhotoConsumingTime":
                handleTakePhotoConsumingTime(result);
                break;
            // Unknown methods are reported as not implemented only in the test environment.
            // Elsewhere they quietly succeed with null.
            default:
                if (DebugHelper.isTestEnvType()) {
                    result.notImplemented();
                } else {
                    result.success(null);
                }
                break;
        }
    }

    // 返回拍照耗时：takePhotoTime、complexPhotoTime
    private void handleTakePhotoConsumingTime(MethodChannel.Result result) {
        long takePhotoTime = CameraPictureHelper.captureDurationMs;
        long complexPhotoTime = CameraPictureHelper.processDurationMs;
        result.success(new HashMap<String, Long>() {{
            put("takePhotoTime", takePhotoTime);
            put("complexPhotoTime", complexPhotoTime);
        }});
    }

    /**
     * Replies with the thumbnail path, or with an empty string when there is no activity, the path
     * is empty, thumbnail creation throws, or the returned file is missing.
     */
    private void handleGetVideoCover(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (activity == null) {
            result.success("");
            return;
        }
        String videoPath = call.argument("videoPath");
        if (StringUtil.isEmpty(videoPath)) {
            result.success("");
        } else {
            File coverFile = null;
            try {
                coverFile = PddGallerySaverPlugin.createVideoThumbnail(activity, videoPath);
            } catch (Exception e) {
                Log.e(TAG, "getVideoCover", e);
                ErrorReporter2.reportError("getVideoCoverError", e.getMessage());
            }
            boolean covered = coverFile != null && coverFile.exists();
            result.success(covered ? coverFile.getPath() : "");
        }
    }


    /**
     * These static reply helpers are called from lambdas posted to the main thread, so each reply
     * goes out on that thread.
     */
    private static void replyTrue(MethodChannel.Result result) {
        result.success(true);
    }

    private static void replyNull(MethodChannel.Result result) {
        result.success(null);
    }

    private static void replyTrueDelayed(MethodChannel.Result result) {
        result.success(true);
    }

    private static void replyFalse(MethodChannel.Result result) {
        result.success(false);
    }

    private static void replyFilePath(MethodChannel.Result result, File file) {
        result.success(file.getPath());
    }

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "PlatformVideoView";
}
