/*
 * Lets the user take a photo with the back camera, review it, and then retake it or return its
 * path to the caller. onCreate builds the views, shows the capture state and starts CameraX once
 * camera permission is held, asking for it otherwise. Each capture is written as a JPEG into the
 * cache directory. The save callback then decodes it, turns it upright from its EXIF orientation,
 * compresses it and rewrites the same file before showing it for review. The flash selector and
 * torch act on the imageCapture and camera fields, which startCamera fills in asynchronously, so
 * both are null-checked.
 */
package com.melvetor.bg.face_recognition.takephotoidcard;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.ImageUtil;
import com.melvetor.bg.base.util.StatusBarUtil;
import com.melvetor.bg.R;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.melvetor.bg.view.FlashView;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Nullable;

import app.toast.ToastUtil;

public class TakePhotoIdCardActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TakePhotoIdCardActivity";
    private RelativeLayout cameraContainer;
    private PreviewView previewView;
    private ImageView photoPreview;
    private ImageView captureButton;
    private FlashView flashView;
    private TextView tipsText;
    private LinearLayout retakeLayout;
    private LinearLayout confirmLayout;
    /**
     * File URI of the last saved capture. It is cleared on return to the capture state and set in
     * the save callback before the review state is shown.
     */
    private Uri photoUri;
    /**
     * This field and camera stay null until the camera provider listener binds the use cases.
     * takePhoto, setFlashMode and setTorchEnabled check for that.
     */
    private ImageCapture imageCapture;
    private Camera camera;
    /**
     * Assigned at the end of onCreate; by then startCamera has only registered its listener, and a
     * capture can only follow a tap.
     */
    private File cacheDir;

    /**
     * State 1 shows the live viewfinder, flash selector, tips and shutter, and forgets the
     * previous photo. Any other value hides those and shows the saved photo with the retake and
     * confirm buttons. Callers pass 1 or 2.
     */
    private void updateViewState(int state) {
        if (state == 1) {
            photoUri = null;
            flashView.setVisibility(View.VISIBLE);
            cameraContainer.setVisibility(View.VISIBLE);
            photoPreview.setVisibility(View.GONE);
            captureButton.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            retakeLayout.setVisibility(View.GONE);
            tipsText.setVisibility(View.VISIBLE);
        } else {
            flashView.setVisibility(View.GONE);
            cameraContainer.setVisibility(View.GONE);
            photoPreview.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            retakeLayout.setVisibility(View.VISIBLE);
            tipsText.setVisibility(View.GONE);
            // Loads the image from photoUri, so photoUri must already point at the rewritten file
            // when state 2 is requested.
            photoPreview.setImageURI(photoUri);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //隐藏虚拟按键 沉浸模式
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar and lets content lay out beneath it. The sticky immersive flag
        // makes a swipe reveal the bars only for a moment.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        super.onCreate(savedInstanceState);
        if (isImmersiveStatusBar()) {
            StatusBarUtil.setStatusBarColor(getWindow(), 0);
        }
        StatusBarUtil.setActivityStatusBarColor(this, 0);
        setContentView(R.layout.activity_take_photo_id_card);
        initViews();
        // The capture state is shown before the camera is bound, so the viewfinder is in place
        // while the provider loads.
        updateViewState(1);
        if (hasCameraPermission()) {
            startCamera();
        } else {
            Log.info(TAG, "request camera permission");
            // Request code 10 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    TakePhotoIdCardActivity.this,
                    new String[]{permission.CAMERA}, 10);
        }
        cacheDir = new File(DirUtil.getDirPath("cache", false));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is checked again rather than read from grantResults. A denial shows a toast
        // and closes the screen, because nothing here works without the camera.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                Log.info(TAG, "get camera permission success");
                startCamera();
            } else {
                Toast.makeText(this, "已禁止授权", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Turns the continuous torch on or off. Without a bound camera or a flash unit it only logs.
     * Any exception from the camera control is logged, not thrown.
     */
    private void setTorchEnabled(boolean enable) {
        try {
            if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
                camera.getCameraControl().enableTorch(enable);
            } else {
                Log.info(TAG, "enableFlashTorch " + (camera == null ? "camera == null" : "no flash unit"));
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "enableFlashTorch", e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                return;
            case R.id.picture_confirm:
                Intent intent = new Intent();
                // photoUri is non-null here because the confirm view becomes visible only after
                // onImageSaved sets it and calls updateViewState(2). The path goes back under the
                // extra key filePath.
                intent.putExtra("filePath", photoUri.getPath());
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.picture_retake:
                // Returns to the viewfinder; the earlier file stays in the cache directory.
                updateViewState(1);
                break;
            case R.id.btn_camera:
                takePhoto();
            default:
                break;
        }
    }

    private void initViews() {
        captureButton = findViewById(R.id.btn_camera);
        photoPreview = findViewById(R.id.big_picture);
        previewView = findViewById(R.id.viewFinder);
        retakeLayout = findViewById(R.id.picture_retake);
        confirmLayout = findViewById(R.id.picture_confirm);
        tipsText = findViewById(R.id.tips);
        cameraContainer = findViewById(R.id.cameraLayout);
        flashView = findViewById(R.id.flash_view);
        // Forwards the selected flash tab index to setFlashMode.
        flashView.setOnSelectListener(TakePhotoIdCardActivity.this::setFlashMode);
        flashView.selectTab(0);
        tipsText.setText(getIntent().getStringExtra("tips"));
        findViewById(R.id.btn_back).setOnClickListener(this);
        captureButton.setOnClickListener(this);
        retakeLayout.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
    }

    /**
     * Maps the selector index to camera settings. 2 keeps the capture flash off and lights the
     * torch continuously. 0 turns both off. 1 fires the flash on capture with the torch off. Other
     * values change nothing. The torch call runs even while imageCapture is still null.
     */
    private void setFlashMode(int mode) {
        if (mode == 2) {
            if (imageCapture != null) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
            }
            setTorchEnabled(true);
        } else if (mode == 0) {
            if (imageCapture != null) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
            }
            setTorchEnabled(false);
        } else if (mode == 1) {
            if (imageCapture != null) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
            }
            setTorchEnabled(false);
        }
    }

    /**
     * Reads the EXIF Orientation tag, defaulting to 1, and returns the clockwise rotation that
     * makes the image upright. 3 gives 180, 6 gives 90 and 8 gives 270. Mirrored orientations and
     * unreadable files give 0, so the bitmap is left as decoded.
     */
    private static int readPhotoRotation(String path) {
        int rotateDegree = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt("Orientation", 1);
            switch (orientation) {
                case 3:
                    rotateDegree = 180;
                    break;
                case 6:
                    rotateDegree = 90;
                    break;
                case 8:
                    rotateDegree = 270;
                    break;
            }
        } catch (IOException e) {
            Log.errorWithThrowable(TAG, "read pic degree", e);
        }
        return rotateDegree;
    }

    /**
     * Returns a new, filtered, rotated bitmap, or null for a null input. createBitmap sizes the
     * result to the rotated bounds, so at 90 or 270 degrees a 1080x1920 input comes back as
     * 1920x1080.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate((float) degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(TakePhotoIdCardActivity.this, permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Binding happens in a listener on the main executor once the provider future completes, so
     * imageCapture and camera are set only after this method returns. unbindAll drops any earlier
     * binding before the preview and capture use cases are tied to this activity's lifecycle. A
     * binding failure is logged and leaves camera null.
     */
    private void startCamera() {
        Log.info(TAG, "startCamera");
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                ProcessCameraProvider cameraProvider = null;
                try {
                    cameraProvider = cameraProviderFuture.get();
                } catch (ExecutionException | InterruptedException e) {
                    Log.errorWithThrowable(TAG, "start camera", e);
                    return;
                }
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageCapture.Builder builder = new ImageCapture.Builder();
                builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
                // Asks for a 1080x1920 output; CameraX may pick the closest size the device
                // supports.
                builder.setTargetResolution(new Size(1080, 1920));
                imageCapture = builder.build();
                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                try {
                    cameraProvider.unbindAll();
                    camera = cameraProvider.bindToLifecycle(TakePhotoIdCardActivity.this, cameraSelector, preview, imageCapture);
                } catch (Exception exc) {
                    Log.error(TAG, "Use case binding failed");
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void takePhoto() {
        if (imageCapture == null) {
            return;
        }
        // Millisecond timestamp names keep successive captures from overwriting each other.
        final File file = new File(cacheDir, System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // Callbacks run on the main executor, so they can update views directly.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onError(@NonNull ImageCaptureException exc) {
                Log.error(TAG, "Photo capture failed: " + exc.getMessage());
                ToastUtil.showToast("拍摄失败");
            }

            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                photoUri = Uri.fromFile(file);
                String filepath = photoUri.getPath();
                // The saved JPEG is decoded in full and rotated by its EXIF angle, because the
                // stored pixels may not be upright by themselves.
                Bitmap curBitmap = BitmapFactory.decodeFile(photoUri.getPath());
                if (curBitmap == null) {
                    return;
                }
                int degree = TakePhotoIdCardActivity.readPhotoRotation(photoUri.getPath());
                curBitmap = TakePhotoIdCardActivity.rotateBitmap(curBitmap, degree);
                // The compressed bytes replace the file at the same path, so the returned path
                // points at the rotated, compressed image. If decoding or compression yields null,
                // the screen stays in the capture state.
                byte[] imgBuffer = ImageUtil.compressBitmap(curBitmap, 153600L);
                if (imgBuffer == null) {
                    return;
                }
                try {
                    ImageUtil.saveBytes(imgBuffer, filepath);
                    Log.debug("TakePhotoIdCardActivity", "onImageSaved , %s", filepath);
                    // The review state is entered only after the rewrite succeeds. A failed write
                    // is logged and leaves the viewfinder showing.
                    updateViewState(2);
                } catch (IOException e2) {
                    Log.errorWithThrowable("TakePhotoIdCardActivity", "save image failed", e2);
                }
            }
        });
    }
}
