package com.melvetor.bg.flutterplugin.native_view.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.flutterplugin.native_view.scan.cache.PlatformScanCacheManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.convert.BoolIntParser;
import app.flutter.views.NativeViewFactory;
import app.screen.ScreenAdapter;
import app.thread.ThreadUtil2;
import camera.CameraSessionHolder;
import camera4.CameraPreInitManager;
import camera4.CameraSizeHelper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import listener.ScanResultListener;
import scan.camera.BarcodeAnalyzer;

/**
 * The scan platform view: the back camera's preview with a BarcodeAnalyzer on its frames. It uses
 * the camera CameraPreInitManager bound early when that is ready, else binds one itself. Decoded
 * codes go to Dart on the view's channel ("...native_view_plugin/" + viewId); Dart can resume,
 * stop and query the scan there. The creation params carry the analyzer's settings: formats (list
 * of format codes), frameRect ([left, top, right, bottom] in preview pixels), characterSet,
 * frameCropEnabled, continuous and cropEnabled.
 */
public class PlatformScanView implements PlatformView, MethodChannel.MethodCallHandler, ScanResultListener {
    private static final String TAG = "PlatformScanView";

    private final MethodChannel methodChannel;
    private final Activity activity;
    private final FrameLayout rootView;
    private final BarcodeAnalyzer analyzer;
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private PreviewView previewView;
    private ImageAnalysis imageAnalysis;
    private ProcessCameraProvider cameraProvider;
    private boolean ownCamera;
    private boolean disposed;

    public PlatformScanView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> params) {
        activity = context instanceof Activity ? (Activity) context : AppStateMonitor.getInstance().getCurrentActivity();
        methodChannel = new MethodChannel(messenger, NativeViewFactory.VIEW_TYPE + "/" + viewId);
        methodChannel.setMethodCallHandler(this);
        // DecodeManager scales the code's corner points to this screen before they reach Dart.
        ScreenAdapter.screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        List<Integer> formats = new ArrayList<>();
        Object formatList = params.get("formats");
        if (formatList instanceof List) {
            for (Object format : (List<?>) formatList) {
                formats.add(BoolIntParser.toInt(format, 0));
            }
        }
        analyzer = new BarcodeAnalyzer(formats, frameRect(params.get("frameRect")),
                (String) params.get("characterSet"),
                BoolIntParser.toBoolean(params.get("frameCropEnabled"), false),
                BoolIntParser.toBoolean(params.get("continuous"), false),
                BoolIntParser.toBoolean(params.get("cropEnabled"), false),
                this);

        rootView = new FrameLayout(context);
        rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                CameraSessionHolder.getInstance().getSizeConfig().setPreviewSize(right - left, bottom - top));
        CameraPreInitManager preInit = CameraPreInitManager.getInstance();
        if (preInit.isCameraBound()) {
            Log.info(TAG, "use pre-bound camera");
            previewView = preInit.getPreviewView();
            imageAnalysis = preInit.getImageAnalysis();
            cameraProvider = preInit.getCameraProvider();
            recordCameraSize();
            detach(previewView);
            rootView.addView(previewView);
            imageAnalysis.setAnalyzer(analysisExecutor, analyzer);
        } else {
            previewView = new PreviewView(context);
            // COMPATIBLE renders through a TextureView, which can be composed in the Flutter view.
            previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
            previewView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rootView.addView(previewView);
            bindCamera();
        }
        PlatformScanCacheManager.getInstance().cacheVirtualDisplay(rootView);
    }

    /**
     * [left, top, right, bottom]; anything else gives an empty rect, which turns frame cropping off.
     */
    private static Rect frameRect(Object value) {
        if (value instanceof List && ((List<?>) value).size() == 4) {
            List<?> list = (List<?>) value;
            return new Rect(BoolIntParser.toInt(list.get(0), 0), BoolIntParser.toInt(list.get(1), 0),
                    BoolIntParser.toInt(list.get(2), 0), BoolIntParser.toInt(list.get(3), 0));
        }
        return new Rect();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The analysis size as CameraPreInitManager chooses it (scan.resolutionWidth/Height, default
     * 1920x1080), recorded as the camera size the analyzer maps the frame rect with.
     */
    private Size recordCameraSize() {
        int resolutionWidth = ModuleApi.get(RemoteConfigApi.class).getInt("scan.resolutionWidth", 1920);
        int resolutionHeight = ModuleApi.get(RemoteConfigApi.class).getInt("scan.resolutionHeight", 1080);
        Size targetSize = CameraSizeHelper.findMatchingSize(activity, false, resolutionWidth, resolutionHeight);
        if (targetSize == null) {
            targetSize = new Size(resolutionWidth, resolutionHeight);
        }
        CameraSessionHolder.getInstance().getSizeConfig().setCameraSize(targetSize.getWidth(), targetSize.getHeight());
        return targetSize;
    }

    /**
     * Binds preview and analysis to the activity, with the analysis size of recordCameraSize.
     */
    private void bindCamera() {
        if (!(activity instanceof LifecycleOwner)) {
            Log.error(TAG, "no lifecycle owner to bind the camera");
            return;
        }
        Size targetSize = recordCameraSize();
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(targetSize.getHeight(), targetSize.getWidth()))
                .build();
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer);
        ownCamera = true;
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        future.addListener(() -> {
            if (disposed) {
                return;
            }
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
            } catch (Throwable e) {
                Log.errorWithThrowable(TAG, "bind camera failed", e);
                ThreadUtil2.runOnMainThread(() -> methodChannel.invokeMethod("onCameraError", e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        disposed = true;
        methodChannel.setMethodCallHandler(null);
        analyzer.release();
        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
        }
        if (ownCamera && cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        analysisExecutor.shutdown();
        PlatformScanCacheManager.getInstance().releaseVirtualDisplay(rootView);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "resumeScan":
                analyzer.resumeScan();
                result.success(null);
                break;
            case "setStopped":
                analyzer.setStopped(BoolIntParser.toBoolean(call.argument("stopped"), true));
                result.success(null);
                break;
            case "canScan":
                result.success(analyzer.canScan());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * On the analysis thread; the code goes to Dart on the main thread, with the algorithms that
     * read it.
     */
    @Override
    public void onScanSuccess(String code, String format, byte[] data, int width, int height, DecodeManager.AlgorithmInfos infos) {
        Map<String, Object> args = new HashMap<>();
        args.put("code", code);
        args.put("format", format);
        if (infos != null) {
            args.put("algorithmInfo", new Gson().toJson(CameraSizeHelper.buildScanResult(infos)));
        }
        ThreadUtil2.runOnMainThread(() -> methodChannel.invokeMethod("onScanSuccess", args));
    }

    /**
     * A frame without a code is the common case and is not sent to Dart.
     */
    @Override
    public void onScanFailed(byte[] data, int width, int height, boolean hasFormat, DecodeManager.AlgorithmInfos infos) {
    }

    @Override
    public void onPointsDetected(List<float[]> points) {
        List<List<Double>> list = new ArrayList<>();
        if (points != null) {
            for (float[] point : points) {
                List<Double> values = new ArrayList<>();
                for (float value : point) {
                    values.add((double) value);
                }
                list.add(values);
            }
        }
        ThreadUtil2.runOnMainThread(() -> methodChannel.invokeMethod("onPointsDetected", list));
    }
}
