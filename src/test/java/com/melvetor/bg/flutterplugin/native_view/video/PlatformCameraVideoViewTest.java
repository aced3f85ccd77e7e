package com.melvetor.bg.flutterplugin.native_view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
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
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    private Object call(String channel, String method, Object args) {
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
        return answer[0];
    }

    /** Creates view 5 with the photo parameters Dart sends. */
    private void createView() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Map<String, Object> params = new HashMap<>();
        params.put("viewType", "videoView");
        params.put("actionType", "photo");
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
    public void photoViewDrivesTheBackCameraUntilDisposed() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", back);
        createView();
        String view = VIEW_TYPE + "/5";

        assertEquals(Boolean.TRUE, call(view, "startRunning", null));
        assertEquals(Boolean.TRUE, call(view, "hasFlashUnit", null));
        assertEquals(Boolean.TRUE, call(view, "enableFlash", true));
        assertEquals(Boolean.TRUE, call(view, "isFlashOpen", null));
        // The camera saves the shot and Dart gets the file's path.
        Map<String, Object> shot = new HashMap<>();
        shot.put("secretCode", "S-1");
        assertTrue(new File((String) call(view, "takePicture", shot)).isFile());
        assertEquals(Boolean.TRUE, call(view, "stopRunning", null));
        assertNull(call("flutter/platform_views", "dispose", 5));
    }
}
