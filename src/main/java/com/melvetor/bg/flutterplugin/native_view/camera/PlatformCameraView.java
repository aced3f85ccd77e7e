/*
 * Shows a CameraX camera preview for Flutter and answers method-channel calls to start and stop
 * the camera, control flash, torch, zoom and focus, take pictures and combine images. The
 * constructor fixes the capture and analysis sizes and picks one of three binding modes.
 * startCameraProvider binds that mode, and until binding succeeds `camera` is null, so
 * camera-dependent calls do nothing. A picture is taken either through ImageCapture or by flagging
 * the next analysis frame. In the frame path, `requestTakePicture` on the main thread hands
 * `captureRequested`, `pendingCapture` and `pendingResult` to `analyze` on the analysis executor.
 * `analyze` writes a JPEG to the cache directory and replies on the main thread.
 */
package com.melvetor.bg.flutterplugin.native_view.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.flutterplugin.native_view.camera.constant.CameraControlConst;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.utils.CollectionUtils;
import com.google.common.util.concurrent.ListenableFuture;

import app.convert.BoolIntParser;

import app.debug.DebugHelper;

import quality.QualitySizeProvider;

import app.report2.ErrorReporter2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import xmg.mobilebase.rom_utils.ScreenUtil;
import com.melvetor.bg.flutterplugin.native_view.ImageMetadataWriter;
import com.melvetor.bg.flutterplugin.native_view.ImageProcessor;

import app.thread.ThreadUtil2;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as the analyzer of every ImageAnalysis use case it binds, so each analysis frame
 * reaches `analyze` on `analysisExecutor`.
 */
public class PlatformCameraView implements ImageAnalysis.Analyzer {
    private MethodChannel methodChannel;
    private final String TAG = "PlatformCameraView";
    private boolean finished = false;

    private Activity activity;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;

    /**
     * Set in the constructor. It is the target resolution in bindCameraAllUseCases and
     * bindPreviewAndCapture, and the output size in dealOriginalPhoto when the caller gives no
     * image width and height.
     */
    private Size captureSize;
    /**
     * Set in the constructor from the quality size alone, with no aspect adjustment.
     * bindCameraWithAnalysis uses it for both ImageAnalysis and ImageCapture.
     */
    private Size analysisSize;

    /**
     * 已请求拍照，需要在下一帧处理
     */
    private final AtomicBoolean captureRequested = new AtomicBoolean(false);

    /**
     * 是否正在处理图片
     */
    private final AtomicBoolean analyzing = new AtomicBoolean(false);

    /**
     * 是否使用分析拍照优化
     */
    private boolean useAnalyzeCapturePhoto = true;
    /**
     * Chooses bindCameraAllUseCases (true) or the viewport-based bindCameraWithAnalysis (false).
     * It also chooses proxyToBitmapFull or proxyToBitmap in `analyze`, and its negation becomes
     * the isUseImageProxyToBitmap flag for ImageCapture shots.
     */
    private boolean analyzerV2Enabled = true;

    /**
     * ImageCapture flash mode, applied to imageCapture just before each ImageCapture shot. Only
     * applyFlashMode changes it, and when it is FLASH_MODE_ON, takePicture in analysis mode goes
     * through ImageCapture instead of the next frame.
     */
    protected int flashState = ImageCapture.FLASH_MODE_OFF;
    /**
     * Viewport retries allowed in bindUseCases before it falls back to binding only preview and
     * capture; bindCameraWithAnalysis resets `retryCount` to 0.
     */
    private final int maxRetryCount = 3;
    private int retryCount = 0;
    private Integer requestedWidth;
    private Integer requestedHeight;
    private Camera camera;
    /**
     * Reply for the frame-capture path. requestTakePicture sets it, and `analyze` or its helpers
     * answer it later from another thread.
     */
    private MethodChannel.Result pendingResult;
    protected ExecutorService analysisExecutor;
    private int viewId;
    /**
     * 0 turns the torch off, 1 keeps the torch on, 2 fires the flash at capture time; any other
     * value is treated like 0. It stays in the field when the camera is not bound yet, so the next
     * bind applies it.
     */
    private Integer requestedFlashMode = 0;
    private Integer originImageQuality;
    /**
     * Parameters of the last frame-capture request, read on the analysis thread. A request whose
     * call is null keeps the previous value.
     */
    private PendingCaptureParams pendingCapture;

    /**
     * Passed to CameraControlConst for the camera selector and the front-camera check; defaults to
     * 1 when absent.
     */
    private int cameraPosition = 1;
    private PreviewView previewView;
    /**
     * True only for devices named in the remote model list. On these devices
     * bindCameraWithAnalysis builds no ImageCapture, and applyFlashMode turns a flash request into
     * a steady torch.
     */
    private boolean lowResolutionDevice = false;
    /**
     * Start of the current capture, used for the timing values the helper records and for the log
     * in dealOriginalPhoto.
     */
    private long captureStartTime;

    public PlatformCameraView(Activity activity, int viewId, Map<String, Object> creationParams) {
        this.viewId = viewId;
        this.activity = activity;

        // COMPATIBLE mode renders through a TextureView, so the preview is drawn inside the normal
        // view hierarchy that the Flutter platform view embeds.
        previewView = new PreviewView(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // One thread runs `analyze`, so frames are handled one at a time, and a slow capture holds
        // back later frames.
        analysisExecutor = Executors.newSingleThreadExecutor();

        if (creationParams != null) {
            // The width, height and quality values are cast directly, so they must arrive as
            // Integer or construction throws ClassCastException.
            if (creationParams.containsKey("width")) {
                requestedWidth = (Integer) creationParams.get("width");
            }
            if (creationParams.containsKey("height")) {
                requestedHeight = (Integer) creationParams.get("height");
            }
            if (creationParams.containsKey("originImageQuality")) {
                originImageQuality = (Integer) creationParams.get("originImageQuality");
            }
            if (creationParams.containsKey("captureDevicePosition")) {
                this.cameraPosition = BoolIntParser.toInt(creationParams.get("captureDevicePosition"), 1);
            }

            // Quality 0 turns off frame capture only when this key is present; without the key the
            // default true stays in effect.
            if (creationParams.containsKey("useAnalyzeCapturePhoto")) {
                this.useAnalyzeCapturePhoto = BoolIntParser.toBoolean(creationParams.get("useAnalyzeCapturePhoto"), true);
                if (this.useAnalyzeCapturePhoto &&
                        (originImageQuality != null && originImageQuality == 0)) {
                    this.useAnalyzeCapturePhoto = false;
                }
            }

            if (creationParams.containsKey("analyzerV2")) {
                this.analyzerV2Enabled = BoolIntParser.toBoolean(creationParams.get("analyzerV2"), true);
            }
        }
        // With a quality, the capture width comes from that quality's size and the height follows
        // the requested aspect ratio. For example, if getSize returned width 1080 and the request
        // were 300 by 400, captureSize would be 1080 by 1080*400/300 = 1440, with integer division
        // truncating.
        if (originImageQuality != null) {
            Size originSize = QualitySizeProvider.getSize(originImageQuality);
            analysisSize = new Size(originSize.getWidth(), originSize.getHeight());
            if (requestedWidth != null && requestedWidth > 0 &&
                    requestedHeight != null && requestedHeight > 0) {
                captureSize = new Size(originSize.getWidth(), originSize.getWidth() * requestedHeight / requestedWidth);
            } else {
                captureSize = new Size(originSize.getWidth(), originSize.getHeight());
            }
        } else {
            // Without a quality, analysis uses the quality 1 size, and capture uses the requested
            // width and height unchanged when both are positive.
            Size originSize = QualitySizeProvider.getSize(1);
            analysisSize = new Size(originSize.getWidth(), originSize.getHeight());
            if (requestedWidth != null && requestedWidth > 0 &&
                    requestedHeight != null && requestedHeight > 0) {
                captureSize = new Size(requestedWidth, requestedHeight);
            } else {
                captureSize = new Size(originSize.getWidth(), originSize.getHeight());
            }
        }

        try {
            // The device check runs only for quality 1 with frame capture and V2 analysis both
            // enabled. The config value is a JSON array of "MANUFACTURER-MODEL" strings, compared
            // exactly against Build values.
            if (useAnalyzeCapturePhoto && analyzerV2Enabled && originImageQuality != null && originImageQuality == 1) {
                RemoteConfigApi remoteConfigApi = ModuleApi.getApi(RemoteConfigApi.class);
                String analyzerModelList = remoteConfigApi.get("camera.useLowResolutionModelList", "[\"iData-K3S\"]");
                if (!StringUtil.isEmpty(analyzerModelList)) {
                    List<String> models = JsonUtils.fromJson(analyzerModelList, List.class);
                    if (CollectionUtils.isNotEmpty(models)) {
                        if (models.contains(String.format("%s-%s", Build.MANUFACTURER, Build.MODEL))) {
                            analyzerV2Enabled = false;
                            lowResolutionDevice = true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // A bad config value or parse failure is logged and reported. Construction then
            // continues with the flags as they were.
            Log.errorWithThrowable("PlatformCameraView", "degradeToAnalyzerViewPort error", e);
            ErrorReporter2.reportError("setupVideoRecord", "degradeToAnalyzerViewPort error: " + e.getMessage());
        }
    }

    /**
     * Runs on the main thread, posted from dealOriginalPhoto. A null file means saving failed and
     * gives a null reply.
     */
    private void replyPendingFilePath(File file) {
        if (file != null) {
            this.pendingResult.success(file.getPath());
        } else {
            this.pendingResult.success(null);
        }
    }

    /**
     * Three modes: frame capture with V2 binds preview, capture and analysis at once; frame
     * capture without V2 binds through the preview viewport; otherwise only preview and
     * ImageCapture are bound. Any Throwable is only printed, because handleStartRunning has
     * already replied.
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            if (useAnalyzeCapturePhoto) {
                if (analyzerV2Enabled) {
                    bindCameraAllUseCases(cameraProviderFuture);
                } else {
                    bindCameraWithAnalysis(cameraProviderFuture);
                }
            } else {
                bindPreviewAndCapture(cameraProviderFuture);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Binds the use cases as a UseCaseGroup cropped to the PreviewView's viewport, so frames match
     * what the user sees. The viewport is null until the view is ready, which triggers the retries
     * below.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindUseCases(Preview preview, ImageAnalysis imageAnalysis, ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        if (previewView == null) {
            return;
        }
        final ViewPort viewPort = this.previewView.getViewPort();
        if (viewPort != null) {
            try {
                UseCaseGroup useCaseGroup;
                // imageCapture is null here on low-resolution devices, where
                // bindCameraWithAnalysis skips it, so the group then holds only preview and
                // analysis.
                if (imageCapture != null) {
                    useCaseGroup = new UseCaseGroup.Builder().setViewPort(viewPort)
                            .addUseCase(preview)
                            .addUseCase(imageCapture)
                            .addUseCase(imageAnalysis)
                            .build();
                } else {
                    useCaseGroup = new UseCaseGroup.Builder().setViewPort(viewPort)
                            .addUseCase(preview)
                            .addUseCase(imageAnalysis)
                            .build();
                }
                //bind用例
                imageAnalysis.setAnalyzer(analysisExecutor, this);
                // Unbinding first replaces whatever an earlier bind or a camera switch left
                // attached to the lifecycle.
                cameraProvider.unbindAll();

                this.camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraControlConst.getCameraSelector(this.cameraPosition),
                        useCaseGroup);
            } catch (Exception e) {
                Log.errorWithThrowable(TAG, "realBindToLifecycle exception", e);
            }
            // Runs even when binding threw; it returns false if `camera` is still null, and the
            // stored flash request waits for a later bind.
            applyFlashMode();
        } else {
            Log.info(TAG, "getViewPort getDisplay is null: " + (this.previewView.getDisplay() == null)
                    + "size of previewView: " + this.previewView.getWidth() + ", " + this.previewView.getHeight());
            // Retry trace: a null viewport moves the count from 0 to 1 and then to 2, each time
            // with an immediate view post. The third failure sets it to 3 and retries after 500
            // ms. A fourth failure falls back to the branch below.
            if (retryCount < maxRetryCount) {
                retryCount++;
                if (retryCount == maxRetryCount) {
                    // 最后一次重试改为延时请求
                    final ListenableFuture<ProcessCameraProvider> future = cameraProviderFuture;
                    ThreadUtil2.getMainHandler().postDelayed(() -> retryBindAfterDelay(future, preview, imageAnalysis), 500);
                } else {
                    postBindUseCasesOnView(cameraProviderFuture, preview, imageAnalysis);
                }
            } else {
                // 重试用尽，退回到Preview和ImageCapture直接绑定
                useAnalyzeCapturePhoto = false;
                try {
                    bindPreviewAndCapture(cameraProviderFuture);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "startRunning":
                handleStartRunning(result);
                break;
            case "stopRunning":
                handleStopRunning(result);
                break;
            case "hasFlashUnit":
                handleHasFlashUnit(result);
                break;
            case "enableFlash":
                handleEnableFlash(call, result);
                break;
            case "isFlashOpen":
                handleIsFlashOpen(result);
                break;
            case "zoomFactor":
                handleSetZoomFactor(call, result);
                break;
            case "focusAtPoint":
                handleFocusAtPoint(call, result);
                break;
            case "takePicture":
                // The helper's static timers are cleared so takePhotoConsumingTime reports only
                // this capture.
                NativeCameraCaptureHelper.captureElapsedMillis = 0;
                NativeCameraCaptureHelper.processElapsedMillis = 0;
                if (this.useAnalyzeCapturePhoto) {
                    // With flash set to fire, a single analysis frame cannot use the flash, so the
                    // shot goes through ImageCapture whenever one is bound.
                    if (flashState == ImageCapture.FLASH_MODE_ON && imageCapture != null) {
                        takePictureForParams(call, result, !analyzerV2Enabled);
                    } else {
                        requestTakePicture(call, result);
                    }
                } else {
                    takePictureForParams(call, result, false);
                }
                break;
            case "takePhotoConsumingTime":
                handleTakePhotoConsumingTime(result);
                break;
            case "combinedPictures":
                handleCombinedPictures(call, result);
                break;
            case "switchCapturePosition":
                handleSwitchCapturePosition(call, result);
                break;
            case "setFlashMode":
                handleSetFlashMode(call, result);
                break;
            case "setTorchMode":
                handleSetTorchMode(call, result);
                break;
            // Answered with an empty string, because this view records no video.
            case "stopRecord":
                result.success("");
                break;
            default:
                // Unknown methods are flagged as not implemented only in the test environment;
                // elsewhere they quietly return null.
                if (DebugHelper.isTestEnvType()) {
                    result.notImplemented();
                } else {
                    result.success(null);
                }
                break;
        }
    }

    /**
     * 开启相机拍摄
     */
    @SuppressLint("UnsafeOptInUsageError")
    public void startCameraProvider() {
        // The listener runs on the main executor once the provider future completes, so the bind
        // methods' get() calls do not block. Each call binds again from scratch, which is how a
        // camera switch takes effect.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture),
                ContextCompat.getMainExecutor(activity));
    }

    public void unbindCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        // Frames with no pending request are closed right away so CameraX can deliver the next
        // one. `analyzing` is set before the request flag is cleared, so requestTakePicture keeps
        // rejecting new requests throughout.
        if (captureRequested.get()) {
            analyzing.set(true);
            captureRequested.set(false);
            // When this remote switch is on, the quality is not 3, and an ImageCapture and the
            // stored call exist, the frame is compared with the quality 3 size. If either frame
            // side is at most that size's width, the stored call and result go to ImageCapture
            // instead.
            if (ModuleApi.getApi(RemoteConfigApi.class).isFlowControl("camera.useImageCaptureWhenOutLowQuality", true)) {
                boolean isUseImageCapture = false;
                if (originImageQuality == null || originImageQuality != 3) {
                    if (imageCapture != null && pendingCapture != null && pendingCapture.call != null) {
                        Size highQualitySize = QualitySizeProvider.getSize(3);
                        isUseImageCapture = imageProxy.getWidth() <= highQualitySize.getWidth()
                                || imageProxy.getHeight() <= highQualitySize.getWidth();
                    }
                }
                if (isUseImageCapture) {
                    takePictureForParams(pendingCapture.call, pendingResult, !analyzerV2Enabled);
                    analyzing.set(false);
                    // The frame is not needed on that path; closing it lets analysis continue.
                    imageProxy.close();
                    return;
                }
            }
            // 处理相机捕获的ImageProxy对象
            Bitmap bitmap;
            if (analyzerV2Enabled) {
                bitmap = NativeCameraCaptureHelper.proxyToBitmapFull(imageProxy, captureStartTime);
            } else {
                bitmap = NativeCameraCaptureHelper.proxyToBitmap(imageProxy, captureStartTime);
            }
            if (bitmap == null) {
                Log.error(TAG, "analyzeImageProxyToBitmap bitmap is null");
                // The reply must go out on the main thread; the flag is reset and the frame closed
                // so the next request can proceed.
                ThreadUtil2.runOnMainThread(this::replyPendingNull);

                analyzing.set(false);
                imageProxy.close();
                return;
            }
            NativeCameraCaptureHelper.captureElapsedMillis = System.currentTimeMillis() - captureStartTime;

            // Watermark and both target dimensions together select the composite path; anything
            // less saves the plain frame.
            boolean isUseComplexPhoto = pendingCapture != null
                    && pendingCapture.watermarkView != null
                    && pendingCapture.imageWidth != null
                    && pendingCapture.imageHeight != null;

            if (isUseComplexPhoto) {
                NativeCameraCaptureHelper.processCapturedImage(activity, imageProxy,
                        bitmap, captureStartTime,
                        pendingCapture.imageWidth, pendingCapture.imageHeight,
                        pendingCapture.watermarkView, pendingResult,
                        pendingCapture.compressLevel, pendingCapture.secretCode,
                        pendingCapture.longitude, pendingCapture.latitude, false,
                        pendingCapture.position,
                        CameraControlConst.isFrontCamera(this.cameraPosition),
                        pendingCapture.imageMaxSizeOpt);
            } else {
                if (pendingCapture != null) {
                    dealOriginalPhoto(imageProxy, bitmap,
                            pendingCapture.imageWidth, pendingCapture.imageHeight,
                            pendingCapture.compressLevel);
                } else {
                    // With no stored parameters, the frame is saved at captureSize and quality
                    // 100.
                    dealOriginalPhoto(imageProxy, bitmap, null, null, 100);
                }
            }
            // Both processing paths run on this executor thread before returning, so clearing the
            // flag here reopens requests after the work is done.
            analyzing.set(false);
        } else {
            imageProxy.close();
        }
    }

    /**
     * Detaches the channel handler, unbinds all use cases and drops view and camera references.
     * shutdownNow interrupts any frame still in processing. Bind code paths that check previewView
     * return early after this.
     */
    public void release() {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        camera = null;
        previewView = null;
        imageCapture = null;
        analysisExecutor.shutdownNow();
    }

    /**
     * 延时重新绑定，使用view进行ViewPort构建
     */
    private void retryBindAfterDelay(ListenableFuture future, Preview preview, ImageAnalysis imageAnalysis) {
        postBindUseCasesOnView(future, preview, imageAnalysis);
    }

    /**
     * 使用view作为基准，bind相机用例
     */
    private void bindUseCasesOnView(Preview preview, ImageAnalysis imageAnalysis,
                                    ListenableFuture future) {
        bindUseCases(preview, imageAnalysis, future);
    }

    /**
     * 绑定view测量drawing过程回调后进行
     */
    private void postBindUseCasesOnView(ListenableFuture future,
                                        Preview preview,
                                        ImageAnalysis imageAnalysis) {
        if (previewView == null) {
            return;
        }
        previewView.post(() -> bindUseCasesOnView(preview, imageAnalysis, future));
    }

    /**
     * 直接使用Preview 和ImageCapture绑定
     */
    private void bindPreviewAndCapture(ListenableFuture<ProcessCameraProvider> cameraProviderFuture)
            throws InterruptedException, ExecutionException {
        cameraProvider = cameraProviderFuture.get();

        // Set up the preview use case
        Preview preview = new Preview.Builder().build();

        boolean isOriginalQuality = originImageQuality != null && originImageQuality == 0;
        // Quality 0 asks for the camera's default resolution instead of captureSize.
        if (captureSize == null || isOriginalQuality) {
            // 使用默认分辨率
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                    .build();
        } else {
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                    .setTargetResolution(new Size(captureSize.getWidth(), captureSize.getHeight()))
                    .build();
        }


        // Connect the preview use case to the previewView
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Bind the use cases to the lifecycle of the camera selected by the capture position
        cameraProvider.unbindAll();
        camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraControlConst.getCameraSelector(this.cameraPosition),
                preview, imageCapture);
        applyFlashMode();
    }

    /**
     * Preview, optional ImageCapture and ImageAnalysis, all at analysisSize. The actual bind goes
     * through a view post, so the viewport can be used once the view is ready.
     */
    @SuppressLint({"UnsafeOptInUsageError", "RestrictedApi"})
    private void bindCameraWithAnalysis(ListenableFuture<ProcessCameraProvider> cameraProviderFuture)
            throws InterruptedException, ExecutionException {
        cameraProvider = cameraProviderFuture.get();

        // Set up the preview use case
        Preview preview = new Preview.Builder().build();
        if (!lowResolutionDevice) {
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                    .setTargetResolution(new Size(analysisSize.getWidth(), analysisSize.getHeight()))
                    .build();
        }

        // Connect the preview use case to the previewView
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(analysisSize.getWidth(), analysisSize.getHeight()))
                .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                .build();

        // Each fresh bind gets the full three viewport retries again.
        retryCount = 0;
        postBindUseCasesOnView(cameraProviderFuture, preview, analysis);
    }

    /**
     * Binds preview, capture and analysis at captureSize in one group without a viewport, so no
     * wait for the view is needed. Failures are only logged, leaving `camera` unchanged.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void bindCameraAllUseCases(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            cameraProvider = cameraProviderFuture.get();
            Preview preview = new Preview.Builder()
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                    .setTargetResolution(new Size(captureSize.getWidth(), captureSize.getHeight()))
                    .build();
            imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation())
                    .setTargetResolution(new Size(captureSize.getWidth(), captureSize.getHeight()))
                    .build();
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(captureSize.getWidth(), captureSize.getHeight()))
                    .setTargetRotation(activity.getWindowManager().getDefaultDisplay().getRotation()).build();

            // Connect the preview use case to the previewView
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            androidx.camera.core.UseCaseGroup useCaseGroup = new androidx.camera.core.UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageCapture)
                    .addUseCase(analysis).build();
            // bind用例
            analysis.setAnalyzer(analysisExecutor, this);
            cameraProvider.unbindAll();

            this.camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraControlConst.getCameraSelector(this.cameraPosition),
                    useCaseGroup);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "bindCameraProviderV3 exception", e);
        }

        applyFlashMode();
    }

    /**
     * Replies true once the provider listener is registered; binding finishes later, and its
     * failures never reach this result.
     */
    private void handleStartRunning(MethodChannel.Result result) {
        try {
            startCameraProvider();
            result.success(true);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "startRunning", e);
            result.error("-1", "startRunning" + e.getMessage(), null);
        }
    }

    /**
     * Replies false when nothing was ever bound, since cameraProvider is set only by a bind
     * method.
     */
    private void handleStopRunning(MethodChannel.Result result) {
        try {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "stopRunning", e);
            result.error("-1", "stopRunning" + e.getMessage(), null);
        }
    }


    /**
     * A missing position falls back to 1. Rebinding unbinds the old camera before binding the new
     * selector.
     */
    private void handleSwitchCapturePosition(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            Integer position = call.argument("captureDevicePosition");
            this.cameraPosition = position != null ? position : 1;
            startCameraProvider();
            result.success(true);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "switchCapturePosition", e);
            result.error("-1", "switchCapturePosition" + e.getMessage(), null);
        }
    }

    /**
     * A missing, zero or negative factor is ignored. Otherwise the factor is clamped to the
     * current zoom range; with a range of 1.0 to 8.0, a request of 10 becomes 8.0 and 0.5 becomes
     * 1.0. With no zoom state the raw factor is used.
     */
    private void handleSetZoomFactor(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            double zoomFactor = BoolIntParser.toDouble(call.argument("zoomFactor"), 0.0);
            if (zoomFactor <= 0.0) {
                result.success(null);
                return;
            }

            if (camera != null) {
                float minZoom = 1.0f;
                float maxZoom = 1.0f;
                ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                if (zoomState != null) {
                    minZoom = zoomState.getMinZoomRatio();
                    if (zoomFactor < minZoom) {
                        zoomFactor = minZoom;
                    }
                    maxZoom = zoomState.getMaxZoomRatio();
                    if (zoomFactor > maxZoom) {
                        zoomFactor = maxZoom;
                    }
                }
                camera.getCameraControl().setZoomRatio((float) zoomFactor);
            }
            result.success(null);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "setZoomFactor", e);
            result.error("-1", "setZoomFactor" + e.getMessage(), null);
        }
    }

    /**
     * Missing or negative coordinates are ignored. Coordinates arrive in dp, are converted to
     * pixels, and PreviewView's factory maps them to a sensor metering point. Focus is released
     * after 3 seconds.
     */
    private void handleFocusAtPoint(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            double focusPointX = BoolIntParser.toDouble(call.argument("focusPointX"), -1.0);
            double focusPointY = BoolIntParser.toDouble(call.argument("focusPointY"), -1.0);
            if (focusPointX < 0 || focusPointY < 0) {
                result.success(null);
                return;
            }
            if (camera != null) {
                MeteringPoint point = previewView.getMeteringPointFactory().createPoint(
                        ScreenUtil.dpToPx((float) focusPointX),
                        ScreenUtil.dpToPx((float) focusPointY));
                FocusMeteringAction action = new FocusMeteringAction.Builder(point)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
                camera.getCameraControl().startFocusAndMetering(action);
            }
            result.success(null);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "focusAtPoint", e);
            result.error("-1", "focusAtPoint" + e.getMessage(), null);
        }
    }

    private void handleEnableFlash(MethodCall call, MethodChannel.Result result) {
        boolean open;
        try {
            // The arguments must be a Boolean; anything else throws, and the catch below replies
            // false. Torch changes made here are not stored in requestedFlashMode, so the next
            // bind's applyFlashMode overrides them.
            open = (boolean) call.arguments;
            if (camera != null) {
                // 设置是否启用照明。
                camera.getCameraControl().enableTorch(open);
                result.success(true);
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            Log.error(TAG, e.getMessage());
            result.success(false);
        }
    }

    /**
     * 获取打开闪光灯的状态
     */
    private void handleIsFlashOpen(MethodChannel.Result result) {
        try {
            if (camera != null) {
                if (camera.getCameraInfo().getTorchState().getValue() != null) {
                    // TorchState.ON is 1, so this reports whether the torch is lit right now.
                    result.success(camera.getCameraInfo().getTorchState().getValue() == 1);
                } else result.success(false);
            } else result.success(false);
        } catch (Exception e) {
            result.success(false);
        }
    }

    /**
     * 获取闪关灯支持的状态
     */
    private void handleHasFlashUnit(MethodChannel.Result result) {
        try {
            if (camera != null) {
                result.success(camera.getCameraInfo().hasFlashUnit());
            } else {
                result.success(false);
            }
        } catch (Exception e) {
            result.success(false);
        }
    }

    /**
     * Both values come from the helper's static timers, cleared at each takePicture. For frame
     * captures dealOriginalPhoto overwrites the capture time with the total including saving.
     */
    private void handleTakePhotoConsumingTime(MethodChannel.Result result) {
        result.success(new HashMap<String, Long>() {{
            put("takePhotoTime", NativeCameraCaptureHelper.captureElapsedMillis);
            put("complexPhotoTime", NativeCameraCaptureHelper.processElapsedMillis);
        }});
    }

    /**
     * 处理拍照参数
     */
    private void takePictureForParams(MethodCall call, MethodChannel.Result result,
                                      boolean isUseImageProxyToBitmap) {
        try {
            byte[] watermarkView = call.argument("watermarkView");
            String secretCode = call.argument("secretCode");
            String longitude = call.argument("longitude");
            String latitude = call.argument("latitude");
            Integer compressLevel = call.argument("compressLevel");
            Double imageWidth = call.argument("imageWidth");
            Double imageHeight = call.argument("imageHeight");
            Integer position = call.argument("position");
            Boolean imageMaxSizeOpt = call.argument("imageMaxSizeOpt");

            // Defaults: JPEG quality 100 and the max-size option on, the same values
            // requestTakePicture applies.
            if (compressLevel == null) {
                compressLevel = 100;
            }
            if (imageMaxSizeOpt == null) {
                imageMaxSizeOpt = true;
            }
            imageCapture.setFlashMode(flashState);

            if (watermarkView == null && (imageWidth == null || imageHeight == null)) {
                // 无watermarkView且宽高不全，走原始拍照流程
                NativeCameraCaptureHelper.takePictureAndSave(activity, imageCapture,
                        result, secretCode, longitude, latitude);
                return;
            }
            NativeCameraCaptureHelper.takePictureForParams(activity, imageCapture,
                    result, secretCode, longitude, latitude,
                    watermarkView, imageHeight,
                    imageWidth, compressLevel,
                    isUseImageProxyToBitmap, position,
                    CameraControlConst.isFrontCamera(this.cameraPosition), imageMaxSizeOpt);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "takePictureForParams", e);
            result.success(null);
        }
    }

    /**
     * Only stores the request; the next frame in `analyze` does the work and answers `result`.
     */
    private void requestTakePicture(MethodCall call, MethodChannel.Result result) {
        // While a frame is being processed or a request is still pending, this request is
        // answered with null.
        if (analyzing.get() || captureRequested.get()) {
            result.success(null);
            return;
        }
        pendingResult = result;
        try {
            // The start time and parameters are written before the flag. The AtomicBoolean write
            // makes them visible to the analysis thread once it reads the flag as true.
            captureStartTime = System.currentTimeMillis();
            if (call != null) {
                byte[] watermarkView = call.argument("watermarkView");
                String secretCode = call.argument("secretCode");
                String longitude = call.argument("longitude");
                String latitude = call.argument("latitude");
                Integer compressLevel = call.argument("compressLevel");
                Double imageWidth = call.argument("imageWidth");
                Double imageHeight = call.argument("imageHeight");
                Integer position = call.argument("position");
                Boolean imageMaxSizeOpt = call.argument("imageMaxSizeOpt");

                if (compressLevel == null) {
                    compressLevel = 100;
                }
                if (imageMaxSizeOpt == null) {
                    imageMaxSizeOpt = true;
                }
                pendingCapture = new PendingCaptureParams(call,
                        watermarkView, secretCode, longitude, latitude, compressLevel,
                        imageWidth, imageHeight, position, imageMaxSizeOpt);
            }
            captureRequested.set(true);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "takePictureForParams", e);
            result.success(null);
        }
    }

    private void replyPendingNull() {
        pendingResult.success(null);
    }

    /**
     * 处理复合图片
     */
    private void handleCombinedPictures(MethodCall call, MethodChannel.Result result) {
        byte[] imgOriginal = call.argument("foregroundImage");
        String imgBackground = call.argument("backgroundImagePath");
        String secretCode = call.argument("secretCode");
        String longitude = call.argument("longitude");
        String latitude = call.argument("latitude");
        Integer compressLevel = call.argument("compressLevel");
        if (imgOriginal == null) {
            ThreadUtil2.runOnMainThread(() -> replyNull(result));
            return;
        }
        if (compressLevel == null) {
            compressLevel = 100;
        }
        Integer finalCompressLevel = compressLevel;
        try {
            ThreadUtil2.runOnWorkerThread(() -> {
                try {
                    compressPictures(imgOriginal, imgBackground, finalCompressLevel,
                            secretCode, longitude, latitude, result);
                } catch (Exception e) {
                    Log.errorWithThrowable(TAG, "compressPictures", e);
                    ThreadUtil2.runOnMainThread(() -> replyNull(result));
                }
            });
        } catch (Exception e) {
            // Reached only if scheduling the worker task itself throws.
            ThreadUtil2.runOnMainThread(() -> replyNullDelayed(result));
        }
    }

    private static void replyNull(MethodChannel.Result result) {
        result.success(null);
    }

    private static void replyNullDelayed(MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * The background file is decoded scaled to the foreground's size and combined with the
     * foreground. The result is saved as a JPEG named by the current millisecond in the cache
     * directory. Location and code metadata are written only when secretCode is non-empty. A
     * coordinate that does not parse throws to the worker's catch, which replies null.
     */
    private void compressPictures(byte[] imgOriginal,
                                  String imgBackground, Integer finalCompressLevel,
                                  String secretCode, String longitude,
                                  String latitude,
                                  MethodChannel.Result result) {
        long start = System.currentTimeMillis();

        Bitmap resultOfCapture = BitmapFactory.decodeByteArray(imgOriginal, 0, imgOriginal.length);
        Bitmap scaledBackground = ImageProcessor.decodeScaled(imgBackground, resultOfCapture.getWidth(), resultOfCapture.getHeight());
        Bitmap newImg = ImageProcessor.combine(scaledBackground, resultOfCapture);
        File tempDir = activity.getCacheDir();
        File tempImg = new File(tempDir, System.currentTimeMillis() + ".jpg");
        ImageProcessor.saveJpeg(newImg, tempImg.getPath(), finalCompressLevel);

        if (StringUtil.isNotEmpty(secretCode)) {
            Double longitudeDouble = null;
            Double latitudeDouble = null;
            if (StringUtil.isNotEmpty(longitude)) {
                longitudeDouble = Double.parseDouble(longitude);
            }
            if (StringUtil.isNotEmpty(latitude)) {
                latitudeDouble = Double.parseDouble(latitude);
            }
            ImageMetadataWriter.write(tempImg.getPath(), secretCode, latitudeDouble, longitudeDouble);
        }

        Log.info(TAG, "compressPictures time:" + (System.currentTimeMillis() - start));
        ThreadUtil2.runOnMainThread(() -> replyFilePath(result, tempImg));
    }

    private static void replyFilePath(MethodChannel.Result result, File tempImg) {
        result.success(tempImg.getPath());
    }

    /**
     * Turns requestedFlashMode into a torch state plus the ImageCapture flash mode. Returns false
     * when no camera is bound or CameraControl throws.
     */
    private boolean applyFlashMode() {
        if (camera == null) {
            return false;
        }
        if (requestedFlashMode == null) {
            requestedFlashMode = 0;
        }
        // On low-resolution devices a request to fire the flash becomes torch mode 1, and the
        // field is overwritten, so the request stays a torch until the caller changes it.
        if ((flashState == ImageCapture.FLASH_MODE_ON || requestedFlashMode == 2)
                && lowResolutionDevice) {
            // 低分辨率机型闪光改用常亮
            requestedFlashMode = 1;
        }

        try {
            switch (requestedFlashMode) {
                case 0:
                    camera.getCameraControl().enableTorch(false);
                    flashState = ImageCapture.FLASH_MODE_OFF;
                    break;
                case 1:
                    camera.getCameraControl().enableTorch(true);
                    flashState = ImageCapture.FLASH_MODE_OFF;
                    break;
                case 2:
                    // 拍照时由ImageCapture打开闪光灯
                    camera.getCameraControl().enableTorch(false);
                    flashState = ImageCapture.FLASH_MODE_ON;
                    break;
                default:
                    camera.getCameraControl().enableTorch(false);
                    flashState = ImageCapture.FLASH_MODE_OFF;
                    break;
            }
            return true;
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "setFlashModeInternal", e);
        }
        return false;
    }

    /**
     * A missing flashMode becomes 0 inside applyFlashMode. The reply is true even when the camera
     * is not bound yet; the mode is then applied at the next bind.
     */
    private void handleSetFlashMode(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        requestedFlashMode = call.argument("flashMode");
        try {
            applyFlashMode();
            result.success(true);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "setFlashMode", e);
            result.success(true);
        }
    }

    /**
     * Shares requestedFlashMode with setFlashMode, so whichever call comes last sets the mode.
     */
    private void handleSetTorchMode(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        requestedFlashMode = call.argument("torchMode");
        try {
            applyFlashMode();
            result.success(true);
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "setTorchMode", e);
        }
    }

    /**
     * 处理和保存相机图片和分析后的图片
     *
     * @param imageProxy    相机获取ImageProxy
     * @param bitmap        分析后的Bitmap
     * @param imgWidth      需要截取的宽度
     * @param imgHeight     需要截取的高度
     * @param compressLevel 压缩质量
     */
    private void dealOriginalPhoto(@NonNull ImageProxy imageProxy, Bitmap bitmap,
                                   Double imgWidth, Double imgHeight,
                                   Integer compressLevel) {
        // Output size is the caller's image width and height when both are given, otherwise
        // captureSize; fractional values are truncated by intValue.
        boolean needScaleBitmap = imgWidth != null && imgHeight != null;
        final File[] finalTempImg = {null};
        try {
            int finalWidth = needScaleBitmap ? imgWidth.intValue() : captureSize.getWidth();
            int finalHeight = needScaleBitmap ? imgHeight.intValue() : captureSize.getHeight();
            // A 90 or 270 degree rotation means the frame's width and height are swapped relative
            // to the output.
            boolean widthHeightSwapped = imageProxy.getImageInfo().getRotationDegrees() == 90
                    || imageProxy.getImageInfo().getRotationDegrees() == 270;

            Bitmap rotatedBitmap = ImageProcessor.scaleAndRotate(bitmap, finalWidth,
                    finalHeight, widthHeightSwapped,
                    imageProxy.getImageInfo().getRotationDegrees(), CameraControlConst.isFrontCamera(this.cameraPosition),
                    this.pendingCapture != null && pendingCapture.imageMaxSizeOpt);

            File tempDir = activity.getCacheDir();
            File tempImg = new File(tempDir, System.currentTimeMillis() + ".jpg");
            finalTempImg[0] = tempImg;
            ImageProcessor.saveJpeg(rotatedBitmap, tempImg.getPath(),
                    compressLevel != null ? compressLevel : 100);

            // Metadata is written only when a secret code was supplied. Coordinate strings are
            // parsed as doubles, and a parse error falls into the catch below.
            if (pendingCapture != null && StringUtil.isNotEmpty(pendingCapture.secretCode)) {
                Double longitudeDouble = null;
                Double latitudeDouble = null;
                if (StringUtil.isNotEmpty(pendingCapture.longitude)) {
                    longitudeDouble = Double.parseDouble(pendingCapture.longitude);
                }
                if (StringUtil.isNotEmpty(pendingCapture.latitude)) {
                    latitudeDouble = Double.parseDouble(pendingCapture.latitude);
                }
                ImageMetadataWriter.write(tempImg.getPath(), pendingCapture.secretCode, latitudeDouble, longitudeDouble);
            }
        } catch (Exception e) {
            Log.error(TAG, e.getMessage());
        }
        // The frame is closed whether saving succeeded or not; CameraX does not deliver further
        // frames until it is.
        imageProxy.close();
        Log.info(TAG, "dealOriginalPhoto time：" + (System.currentTimeMillis() - captureStartTime));
        File file = finalTempImg[0];
        // The reply is posted to the main thread because the method channel result must be
        // answered there, not on the analysis thread.
        ThreadUtil2.runOnMainThread(() -> replyPendingFilePath(file));
        NativeCameraCaptureHelper.captureElapsedMillis = System.currentTimeMillis() - captureStartTime;
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    /**
     * Becomes false at runtime when viewport retries run out, even if creation params enabled it.
     */
    public boolean isUseAnalyzeCapturePhoto() {
        return useAnalyzeCapturePhoto;
    }
}
