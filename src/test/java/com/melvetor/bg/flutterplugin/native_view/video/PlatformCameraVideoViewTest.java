package com.melvetor.bg.flutterplugin.native_view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Dart puts the camera view ("videoView", photo mode) on a page through the view factory the host
 * registers, then drives it on the view's own channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformCameraVideoViewTest {

    private static final String VIEW_TYPE = "com.xunmeng.tms.native_view_plugin";

    private FlutterMainActivity host;

    /** The host screen makes the process-wide PDA scan manager: leave none behind for others. */
    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    /** Calls from Dart and waits (at most 10 s) for the answer. */
    private Object call(String channel, String method, Object args) throws InterruptedException {
        Object[] answer = {"no answer"};
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 400 && "no answer".equals(answer[0]); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    /** Creates view 5 with the parameters Dart sends for the action (photo or video). */
    private void createView(String actionType) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Map<String, Object> params = new HashMap<>();
        params.put("viewType", "videoView");
        params.put("actionType", actionType);
        params.put("useAnalyzeCapturePhoto", false);
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        Map<String, Object> create = new HashMap<>();
        create.put("id", 5);
        create.put("viewType", VIEW_TYPE);
        create.put("params", bytes);
        assertEquals(5, call("flutter/platform_views", "create", create));
    }

    @Test
    public void photoViewDrivesTheBackCameraUntilDisposed() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", back);
        createView("photo");
        String view = VIEW_TYPE + "/5";

        assertEquals(Boolean.TRUE, call(view, "startRunning", null));
        assertEquals(Boolean.TRUE, call(view, "hasFlashUnit", null));
        assertEquals(Boolean.TRUE, call(view, "enableFlash", true));
        assertEquals(Boolean.TRUE, call(view, "isFlashOpen", null));
        // The camera saves the shot with the place Dart gave and Dart gets the file's path.
        Map<String, Object> shot = new HashMap<>();
        shot.put("secretCode", "S-1");
        shot.put("latitude", "31.23");
        shot.put("longitude", "121.47");
        String path = (String) call(view, "takePicture", shot);
        assertTrue(new File(path).isFile());
        assertEquals(121.47, new ExifInterface(path).getLatLong()[1], 1e-4);
        assertEquals(Boolean.TRUE, call(view, "stopRunning", null));
        assertNull(call("flutter/platform_views", "dispose", 5));
    }

    @Test
    public void combinedPictureKeepsThePlaceDartGave() throws Exception {
        createView("photo");
        File background = new File(RuntimeEnvironment.getApplication().getCacheDir(), "background.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", background);
        ByteArrayOutputStream shot = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        Map<String, Object> args = new HashMap<>();
        args.put("foregroundImage", shot.toByteArray());
        args.put("backgroundImagePath", background.getPath());
        args.put("secretCode", "S-7");
        args.put("latitude", "31.23");
        args.put("longitude", "121.47");

        Object path = call(VIEW_TYPE + "/5", "combinedPictures", args);

        double[] latLong = new ExifInterface((String) path).getLatLong();
        assertEquals(31.23, latLong[0], 1e-4);
        assertEquals(121.47, latLong[1], 1e-4);
    }

    @Test
    public void videoViewOpensTheBackCameraOnCamera1() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        createView("video");

        assertEquals(Boolean.TRUE, call(VIEW_TYPE + "/5", "startRunning", null));
    }
}
