/*
 * An abstract activity that sets up a CameraX preview and image-analysis stream for subclasses.
 * onCreate builds the content view, takes the PreviewView from the subclass and creates a
 * single-thread executor. It then either starts the camera or first asks for camera permission,
 * and a granted result also leads to startCamera. startCamera waits for the process camera
 * provider, then bindUseCases builds both use cases, lets the subclass attach its analyzer on the
 * shared executor and binds them to this activity's lifecycle. A failure to get or bind the camera
 * ends the activity through finishWithError, and onDestroy shuts the executor down.
 */
package com.melvetor.bg.phoneimpl.idcardocr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.base.util.StatusBarUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

import app.thread.ThreadUtil2;

public abstract class BaseCameraXActivity extends BaseActivity {

    /**
     * onRequestPermissionsResult acts only on results carrying this code and ignores results with
     * any other code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 8;
    private static String TAG = "BaseCameraXActivity";
    protected ExecutorService executor;
    protected PreviewView previewView;
 
 
    /**
     * Runs on the main thread as the future's listener, so get() returns the finished result
     * without blocking. A failed get leaves the provider null, which ends the activity.
     */
    private void bindUseCases(ListenableFuture cameraProviderFuture) {
        Log.info(TAG,"execute listener");
        ProcessCameraProvider cameraProvider = null;
        try {
            cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
 
        } catch (ExecutionException | InterruptedException e) {
            Log.error(TAG,"cameraProviderFuture get failed",e);
        }
        if (cameraProvider == null){
            Log.error(TAG,"cameraProvider null");
            this.finishWithError("相机启动失败，请重试");
            return;
        }

        Preview preview = createPreview();
        // previewView is assigned in onCreate before startCamera is reached, so it is non-null
        // here.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        //  Set up the image analysis use case which will process frames in real time.
        ImageAnalysis imageAnalysis = createImageAnalysis();
        // The default setAnalyzer is empty, so without an override frames are bound but never
        // examined.
        setAnalyzer(imageAnalysis, executor);
        //  Choose the camera by requiring a lens facing.
        CameraSelector cameraSelector = useBackCamera()?CameraSelector.DEFAULT_BACK_CAMERA:CameraSelector.DEFAULT_FRONT_CAMERA;
 
        try {
            // Clearing earlier bindings first means a repeated call does not leave old use cases
            // bound to this lifecycle owner.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis);
        } catch (Exception e) {
            // The toast is shown as well as finishing with an error, and the exception itself is
            // not logged.
            ThreadUtil2.runOnUiThread(this::showStartFailedToast);
            Log.error(TAG,"Use case binding failed");
            finishWithError("相机启动失败，请重试");
        }
    }

    private void showStartFailedToast(){
        Toast.makeText(this,"相机启动失败，请重试",Toast.LENGTH_SHORT).show();
    }
 
 
    private boolean hasCameraPermission(){
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
 
    private void startCamera(){
        Log.info(TAG,"startCamera");
        // The provider arrives asynchronously. Binding waits for the listener, which runs on the
        // main executor because binding touches the view and the lifecycle.
        ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(
                () -> bindUseCases(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    protected abstract void initContentView();

    /**
     * Subclasses return false to bind the default front camera instead.
     */
    protected boolean useBackCamera() {
        return true;
    }
 
    @Override
    public void onBackPressed() {
        toggleKeyboard(false);
        finishWithError("cancel");
    }
 
    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isImmersive()) {
            StatusBarUtil.setWindowStatusBarColor(getWindow(), Color.TRANSPARENT);
            StatusBarUtil.setActivityStatusBarColor(this, Color.TRANSPARENT);
        }
        // create view
        initContentView();
        previewView = createPreviewView();
        // The executor is created before startCamera, so it already exists when bindUseCases
        // passes it to setAnalyzer.
        executor = Executors.newSingleThreadExecutor();
        // Without permission, the camera starts later from onRequestPermissionsResult, or the
        // activity finishes if the user refuses.
        if (!hasCameraPermission()) {
            Log.info(TAG,"request camera permission");
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);

        } else {
            startCamera();
        }
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // This checks the live permission state rather than reading grantResults.
            if (hasCameraPermission()) {
                Log.info(TAG,"get camera permission success");
                startCamera();

            }else{
                Log.error(TAG,"camera Permissions not granted by the user");
                finishWithError("已禁止授权");
            }
        }
    }

    @Override
    public boolean isImmersive() {
        return true;
    }
    /**
     * 相机权限
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isImmersive()) {
            // Hides the navigation bar and lays content out behind it. Sticky mode lets the bars
            // reappear briefly on a swipe. The flags are reapplied each time the window regains
            // focus.
            int decorViewSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(decorViewSystemUI);

        }
    }

    @NonNull
    protected Preview createPreview() {
        return new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();
    }

    /**
     * Hook for subclasses. The executor is the single thread created in onCreate, so analyzer
     * callbacks run there one at a time.
     */
    protected void setAnalyzer(ImageAnalysis imageAnalysis, ExecutorService executor) {

    }

    @NonNull
    protected ImageAnalysis createImageAnalysis() {
        // Only the aspect ratio is set, matching the preview's 16:9.
        return new ImageAnalysis.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();
    }

    /**
     * Called once in onCreate, right after initContentView and before the camera is started.
     */
    @NonNull
    protected abstract PreviewView createPreviewView();
}
