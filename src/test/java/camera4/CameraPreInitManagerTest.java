package camera4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.flutterplugin.native_view.scan.cache.PlatformScanCacheManager;
import com.melvetor.bg.pdascan.PdaScanManager;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import io.flutter.plugin.common.MethodChannel;

/**
 * Camera pre-initialisation as Dart asks for it ("preInitCamera" on the camera service channel of
 * the Flutter host): CameraPreInitManager binds the preview and analysis use cases to the back
 * camera for the current screen, so the scan view later finds the camera bound; it leaves the
 * camera alone while a scan view's display is cached, and binds nothing without a back camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreInitManagerTest {

    private FlutterMainActivity host;

    @Before
    public void setUp() {
        // Runs under the app's own application. Process-wide state of earlier tests: the screen
        // tracker (registered with an earlier application), the camera provider and the manager's
        // own binding.
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "initialized", false);
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "currentActivity", new WeakReference<>(null));
        AppStateMonitor.getInstance().init(app);
        ReflectionHelpers.setStaticField(ProcessCameraProvider.class, "instance", null);
        for (String field : new String[]{"camera", "cameraProvider", "preview", "imageAnalysis", "previewView"}) {
            ReflectionHelpers.setField(CameraPreInitManager.getInstance(), field, null);
        }
        PlatformScanCacheManager.getInstance().cacheVirtualDisplay(null);
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        PlatformScanCacheManager.getInstance().cacheVirtualDisplay(null);
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ProcessCameraProvider.class, "instance", null);
    }

    private static void addBackCamera() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(manager).addCamera("0", back);
    }

    private Object preInit() {
        Object[] answer = {"no answer"};
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.melvetor.bg/camera_service", "preInitCamera", null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void preInitBindsBackCameraForCurrentScreen() {
        addBackCamera();
        assertEquals(Boolean.TRUE, preInit());
        CameraPreInitManager manager = CameraPreInitManager.getInstance();
        assertTrue(manager.isCameraBound());
        assertNotNull(manager.getCamera());
        assertTrue(manager.getCameraProvider().isBound(manager.getImageAnalysis()));
        assertEquals(host, manager.getPreviewView().getContext());
    }

    @Test
    public void cachedScanDisplayOrNoBackCameraLeavesNothingBound() {
        addBackCamera();
        PlatformScanCacheManager.getInstance().cacheVirtualDisplay(new View(host));
        assertEquals(Boolean.TRUE, preInit());
        assertFalse(CameraPreInitManager.getInstance().isCameraBound());
        assertEquals(null, CameraPreInitManager.getInstance().getImageAnalysis());

        // Without a back camera the binding fails; the error is caught and nothing is bound.
        PlatformScanCacheManager.getInstance().cacheVirtualDisplay(null);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).removeCamera("0");
        assertEquals(Boolean.TRUE, preInit());
        assertFalse(CameraPreInitManager.getInstance().isCameraBound());
        assertEquals(null, CameraPreInitManager.getInstance().getCamera());
    }
}
