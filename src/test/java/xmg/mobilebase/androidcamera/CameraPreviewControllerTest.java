package xmg.mobilebase.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import app.camera.CameraFlags;
import app.camera.PreviewConfig;
import app.camera2.CameraSize;
import app.view.WindowListener;
import camera.callback.FrameCallback;
import camera.stats.VideoSourceStats;
import xmg.mobilebase.androidcamera.preview.SurfaceRenderView;

/**
 * The camera preview as the video view sets it up: the preview controller takes the camera's
 * frames, counts their gaps, and releases the camera when it is destroyed; its render view tells
 * its listener of focus lost on pause and regained on resume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraPreviewControllerTest {

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void previewTakesCameraFramesAndDestroyReleasesCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        CameraPreviewController preview = CameraPreviewController.create(app,
                CameraFlags.newBuilder().setEnabled(false).setActive(false).build());
        CameraController controller = CameraController.create(app, PreviewConfig.newBuilder()
                .setCameraVersion(1)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setPreviewSize(new CameraSize(480, 640))
                .build());
        preview.setXCamera(controller);

        final AtomicInteger opened = new AtomicInteger(-1);
        preview.getXCamera().openCamera(new FrameCallback() {
            @Override
            public void onError(int code) {
                opened.set(code);
            }

            @Override
            public void onCameraOpened() {
                opened.set(0);
            }
        });
        await(() -> opened.get() != -1);
        assertEquals(0, opened.get());

        // Two frames 300 ms apart: the second gap counts as a stall of the video source.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "cameraImpl"), "camera");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        VideoSourceStats stats = preview.getStateTracker().getVideoSourceStats();
        assertEquals(1f, stats.getStuckCount(), 0f);
        assertEquals(300f, stats.getMaxInterval(), 0f);

        preview.destroy();
        await(() -> shadowOf(camera).isReleased());
    }

    @Test
    public void renderViewLosesFocusOnPauseAndRegainsItOnResume() {
        final List<Boolean> focus = new ArrayList<>();
        SurfaceRenderView view = new SurfaceRenderView(RuntimeEnvironment.getApplication(), new WindowListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                focus.add(hasFocus);
            }

            @Override
            public void onDetachedFromWindow() {
            }

            @Override
            public void onTouchEvent(MotionEvent event) {
            }
        });

        view.onPause();
        view.onResume();
        assertEquals(Arrays.asList(false, true), focus);
    }
}
