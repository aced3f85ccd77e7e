/*
 * Warms up the back camera ahead of time and keeps the result in one lazily created shared
 * instance. preInit builds a preview view and an image analysis use case, then waits on the camera
 * provider future. Its listener runs setupCamera on the main thread, which binds a 16:9 preview
 * and the analysis to the current activity's lifecycle and pushes that lifecycle to at least
 * STARTED. The getters hand these objects to other code, and isCameraBound reports whether they
 * are all ready.
 */
package camera4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.flutterplugin.native_view.scan.cache.PlatformScanCacheManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.common.util.concurrent.ListenableFuture;

import app.report2.ErrorReporter2;

public class CameraPreInitManager {

    private Camera camera;

    private long startTime;

    private ProcessCameraProvider cameraProvider;

    private Preview preview;

    private ImageAnalysis imageAnalysis;

    private PreviewView previewView;

    /**
     * Runs once, when the holder class first loads; with no current activity the view stays null
     * until preInit creates one.
     */
    public CameraPreInitManager() {
        Activity activity = AppStateMonitor.getInstance().getCurrentActivity();
        if (activity == null) return;
        //使用COMPATIBLE支持TextureView
        previewView = new PreviewView(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("RestrictedApi")
    private ImageAnalysis createImageAnalysis() {
        ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
        // Remote config supplies the landscape target, defaulting to 1920x1080; CameraSizeHelper
        // may replace it with a device-supported size, and the raw config values are used when it
        // returns null.
        int resolutionWidth = ModuleApi.get(RemoteConfigApi.class).getInt("scan.resolutionWidth", 1920);
        int resolutionHeight = ModuleApi.get(RemoteConfigApi.class).getInt("scan.resolutionHeight", 1080);
        Size targetSize = CameraSizeHelper.findMatchingSize(AppStateMonitor.getInstance().getCurrentActivity(), false, resolutionWidth, resolutionHeight);
        if (targetSize == null) {
            targetSize = new Size(resolutionWidth, resolutionHeight);
        }
        // A failure here is only logged, so the use case is still built without a maximum
        // resolution.
        try {
            imageAnalysisBuilder.setMaxResolution(targetSize);
        } catch (Throwable e) {
            Log.error("CameraPreInitManager", "setMaxResolution exception " + e);
        }
        // Width and height are swapped, so a 1920x1080 size becomes a 1080x1920 target, the
        // portrait form of the same size.
        return imageAnalysisBuilder.setTargetResolution(new Size(targetSize.getHeight(), targetSize.getWidth())).build();
    }

    public void preInit() {
        // Skips setup entirely when a cached virtual display already exists, leaving any earlier
        // fields as they were.
        if (PlatformScanCacheManager.getInstance().hasCachedVirtualDisplay()) {
            Log.error("ScanCacheManager", "has cache virtualDisplay,ignore preInit");
            return;
        }
        Log.info("ScanCacheManager", "camera preInit");
        // Recorded here so setupCamera can log the total setup time.
        startTime = System.currentTimeMillis();
        Log.info("CameraPreInitManager", "begin setup camera");
        Activity activity = AppStateMonitor.getInstance().getCurrentActivity();
        if (activity == null) return;

        // The cast assumes the current activity is a LifecycleOwner; a destroyed activity cannot
        // be bound.
        if (((LifecycleOwner) activity).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }

        //使用COMPATIBLE支持TextureView
        previewView = new PreviewView(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        imageAnalysis = createImageAnalysis();

        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);

        // The listener runs on the main thread once the provider is ready, so binding happens
        // there rather than here.
        cameraProviderFuture.addListener(() -> setupCamera(activity, cameraProviderFuture),
                ContextCompat.getMainExecutor(activity));

    }

    private void setupCamera(Activity activity, ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            // Checked again because the activity may have been destroyed while the provider future
            // was pending.
            if (((LifecycleOwner) activity).getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED){
                return;
            }

            cameraProvider = cameraProviderFuture.get();
            preview = new Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                    .build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // Drops any use cases bound earlier so the preview and analysis are bound as a fresh
            // set.
            cameraProvider.unbindAll();
            // 设置相机输入和预览输出流

            camera = cameraProvider.bindToLifecycle((LifecycleOwner) activity, CameraSelector.DEFAULT_BACK_CAMERA,
                    preview, imageAnalysis);

            //初始化的时候走到started状态
            LifecycleRegistry lifecycleRegistry = (LifecycleRegistry) ((LifecycleOwner) activity).getLifecycle();
            // Forces the lifecycle to STARTED so the bound camera opens now instead of waiting for
            // the activity to start; the cast requires the lifecycle to be a LifecycleRegistry.
            if (!lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }

            Log.info("CameraPreInitManager", "setup camera cost: " + (System.currentTimeMillis() - startTime));

        } catch (Throwable e) {
            // Any failure, including one thrown by the future, is logged and reported; fields
            // assigned before the failure keep their values.
            Log.errorWithThrowable("CameraPreInitManager", "setupCamera exception", e);
            ErrorReporter2.reportError("setupCameraError", e.getMessage());
        }
    }

    public static CameraPreInitManager getInstance() {
        return InstanceHolder.instance;
    }

    public Camera getCamera() {
        return camera;
    }

    public ProcessCameraProvider getCameraProvider() {
        return cameraProvider;
    }

    public ImageAnalysis getImageAnalysis() {
        return imageAnalysis;
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public boolean isCameraBound() {
        // True only when the view, analysis and provider exist and the provider reports the
        // preview as bound.
        if (previewView == null || imageAnalysis == null || cameraProvider == null || !cameraProvider.isBound(preview)) {
            return false;
        }
        return true;
    }

    private static class InstanceHolder {
        private static final CameraPreInitManager instance = new CameraPreInitManager();
    }
}
