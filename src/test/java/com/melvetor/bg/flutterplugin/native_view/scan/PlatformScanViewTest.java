package com.melvetor.bg.flutterplugin.native_view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.flutterplugin.native_view.scan.cache.PlatformScanCacheManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.config6.AppContext;
import app.flutter.views.NativeViewFactory;
import camera.CameraSessionHolder;
import camera4.CameraPreInitManager;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Dart puts a scan view on a page: the host's view factory makes it on the platform-views channel,
 * and Dart drives its scanning on the view's own channel until it disposes it; a later scan view
 * takes the camera that Dart had pre-bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlatformScanViewTest {

    private Context previousContext;

    @After
    public void tearDown() {
        AppContext.setApplication((Application) previousContext);
    }

    @Test
    public void dartCreatesDrivesAndDisposesTheScanView() {
        Application app = RuntimeEnvironment.getApplication();
        previousContext = AppContext.getContext();
        // The app's start sets the context holder.
        AppContext.setApplication(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getActivityControlSurface().attachToActivity(activity, null);
        // As the host screen registers it.
        engine.getPlatformViewsController().getRegistry()
                .registerViewFactory(NativeViewFactory.VIEW_TYPE, new NativeViewFactory(engine.getDartExecutor()));
        Map<String, Object> params = new HashMap<>();
        params.put("viewType", "scanView");
        params.put("formats", Arrays.asList(64, 128));
        params.put("continuous", true);
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        Map<String, Object> create = new HashMap<>();
        create.put("id", 7);
        create.put("viewType", NativeViewFactory.VIEW_TYPE);
        create.put("params", bytes);

        assertEquals(7, call(engine, "flutter/platform_views", "create", create));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlatformScanCacheManager.getInstance().hasCachedVirtualDisplay());

        String viewChannel = NativeViewFactory.VIEW_TYPE + "/7";
        assertEquals(Boolean.TRUE, call(engine, viewChannel, "canScan", null));
        call(engine, viewChannel, "setStopped", Collections.singletonMap("stopped", true));
        assertEquals(Boolean.FALSE, call(engine, viewChannel, "canScan", null));

        call(engine, "flutter/platform_views", "dispose", 7);
        assertFalse(PlatformScanCacheManager.getInstance().hasCachedVirtualDisplay());

        // Dart pre-binds the back camera before the scan page opens, in a process where no scan
        // view has bound one yet: the next scan view takes that camera and gives its analyzer the
        // camera size the pre-init chose (the default 1920x1080), which maps the frame rect.
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager).addCamera("0", back);
        AppStateMonitor.getInstance().onActivityResumed(activity);
        CameraPreInitManager.getInstance().preInit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CameraPreInitManager.getInstance().isCameraBound());
        CameraSessionHolder.getInstance().getSizeConfig().setCameraSize(0, 0);
        create.put("id", 8);
        assertEquals(8, call(engine, "flutter/platform_views", "create", create));
        assertEquals(new Point(1920, 1080), CameraSessionHolder.getInstance().getSizeConfig().getCameraSize());
        call(engine, "flutter/platform_views", "dispose", 8);
    }

    private static Object call(FlutterEngine engine, String channel, String method, Object args) {
        Object[] answer = new Object[1];
        engine.getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode + ":" + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }
}
