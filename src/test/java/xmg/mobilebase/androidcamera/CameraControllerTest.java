package xmg.mobilebase.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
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
import org.robolectric.util.ReflectionHelpers;

import app.camera.PreviewConfig;
import app.camera2.CameraSize;
import camera.callback.BufferCallback;
import camera.callback.FrameCallback;
import camera.frame.Frame;
import camera.frame.VideoFrame;

/**
 * The camera engine as the video view drives it, on Android's Camera1 API (Robolectric's camera):
 * open the back camera and start its preview, pass its frames on, take a picture, close with a
 * listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraControllerTest {

    private CameraController controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.dispose();
        }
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
    public void opensPreviewTakesPictureAndCloses() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        controller = CameraController.create(RuntimeEnvironment.getApplication(), PreviewConfig.newBuilder()
                .setCameraVersion(1)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setPreviewSize(new CameraSize(480, 640))
                .setMaxSize(new CameraSize(480, 640))
                .build());
        List<Frame> frames = new ArrayList<>();
        controller.setMediaFrameListener(frames::add);
        final AtomicInteger opened = new AtomicInteger(-1);
        controller.openCamera(new FrameCallback() {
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
        assertTrue(controller.isCameraReady());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A preview frame from the device reaches the media frame listener as an NV21 frame of
        // the chosen preview size.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "cameraImpl"), "camera");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, frames.size());
        VideoFrame frame = (VideoFrame) frames.get(0);
        assertEquals(1, frame.getFormat());
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());

        final List<ByteBuffer> pictures = new ArrayList<>();
        controller.takePicture(new BufferCallback() {
            @Override
            public void onError() {
            }

            @Override
            public void onBuffer(ByteBuffer buffer, int format, int width, int height, int rotateDegrees) {
                pictures.add(buffer);
            }
        });
        await(() -> !pictures.isEmpty());

        final boolean[] closed = new boolean[1];
        controller.closeCameraWithListener(() -> closed[0] = true);
        await(() -> closed[0]);
        assertFalse(controller.isCameraReady());
    }

    @Test
    public void failedOpenSwitchesApiOnceThenReportsError() {
        // No camera faces the requested way: Camera1 cannot choose one, the controller moves to
        // Camera2 once, which fails the same way, and the open listener gets the error.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        controller = CameraController.create(RuntimeEnvironment.getApplication(), PreviewConfig.newBuilder()
                .setCameraVersion(1)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
                .setPreviewSize(new CameraSize(480, 640))
                .build());
        final AtomicInteger error = new AtomicInteger(-1);
        controller.openCamera(new FrameCallback() {
            @Override
            public void onError(int code) {
                error.set(code);
            }

            @Override
            public void onCameraOpened() {
                error.set(0);
            }
        });
        await(() -> error.get() != -1);
        assertEquals(4, error.get());
        assertEquals(2, controller.getStats().getCameraType());
        assertFalse(controller.isCameraReady());
    }
}
