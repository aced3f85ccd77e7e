package event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/**
 * Dart closes a native page it opened (the "closePage" call of the open-page channel): the call
 * goes over PageEventBus as a ClosePageEvent and the liveness page it names finishes; a close
 * naming another page leaves it open.
 */
@RunWith(RobolectricTestRunner.class)
public class ClosePageEventTest {
    private static final String CHANNEL = "com.xunmeng.tms/flutter_open_native_page_for_result";

    /** The host screen makes the process-wide PDA scan manager: leave none behind for others. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    private static void call(FlutterMainActivity host, String method, Map<String, Object> args) {
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(CHANNEL, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closePageFinishesTheNamedPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(cameras).addCamera("1", front);
        FlutterMainActivity host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Map<String, Object> open = new HashMap<>();
        open.put("openPageName", "garraDorPage");
        open.put("flutterOpenPageParams", "{\"bizType\":\"sign\",\"picCount\":1,\"actions\":[{\"action\":1}]}");
        call(host, "openPageForResult", open);
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        Intent started = forResult != null ? forResult.intent : shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(page, started).setup();
        shadowOf(Looper.getMainLooper()).idle();

        call(host, "closePage", Collections.singletonMap("pageName", "otherPage"));
        assertFalse(screen.get().isFinishing());

        call(host, "closePage", Collections.singletonMap("pageName", "garraDorPage"));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
