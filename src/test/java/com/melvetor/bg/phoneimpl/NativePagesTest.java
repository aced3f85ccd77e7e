package com.melvetor.bg.phoneimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Dart opens the ID-card OCR, liveness and ID-card photo screens through the host (the first two
 * through PhoneFeature, the phone's device feature); the screen runs, and how it ends comes back
 * to Dart as the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePagesTest {

    private static final String CHANNEL = "com.xunmeng.tms/flutter_open_native_page_for_result";

    private FlutterMainActivity host;

    /** The host screen makes the process-wide PDA scan manager: leave none behind for others. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
    }

    /** A camera on this machine, facing as given. */
    private static void addCamera(String id, int facing) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * Opens the page from Dart, runs the screen it starts; backOut presses back if the screen is
     * still open. Returns Dart's answer.
     */
    private JsonObject open(String page, String params, boolean backOut) {
        Map<String, Object> args = new HashMap<>();
        args.put("openPageName", page);
        if (params != null) {
            args.put("flutterOpenPageParams", params);
        }
        String[] answer = new String[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(CHANNEL, "openPageForResult", args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = (String) result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "{\"code\":-100}";
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "{\"code\":-101}";
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        Intent started = forResult != null ? forResult.intent : shadowOf(host).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(startedClass(started), started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (backOut) {
            assertFalse("screen closed by itself", screen.get().isFinishing());
            screen.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.get().isFinishing());
        if (forResult != null) {
            shadowOf(host).receiveResult(forResult.intent, shadowOf(screen.get()).getResultCode(),
                    shadowOf(screen.get()).getResultIntent());
        }
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return JsonParser.parseString(answer[0]).getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> startedClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void idCardOcrLeftByBackAnswersCancelWithNoCardSeen() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);

        JsonObject answer = open("ocrForIdCardPage", null, true);

        assertEquals(1, answer.get("code").getAsInt());
        assertEquals("cancel", answer.get("errorMsg").getAsString());
        JsonObject data = JsonParser.parseString(answer.get("data").getAsString()).getAsJsonObject();
        assertFalse(data.get("hasCard").getAsBoolean());
    }

    @Test
    public void idCardOcrWithoutACameraAnswersTheStartFailure() {
        JsonObject answer = open("ocrForIdCardPage", null, false);

        assertEquals(99, answer.get("code").getAsInt());
        assertEquals("相机启动失败，请重试", answer.get("errorMsg").getAsString());
    }

    @Test
    public void livenessCheckLeftByBackAnswersCanceled() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);

        JsonObject answer = open("garraDorPage", "{\"bizType\":\"sign\",\"picCount\":1,\"actions\":[{\"action\":1}]}", true);

        assertEquals(1, answer.get("code").getAsInt());
        assertEquals("canceled onBackPressed", answer.get("errorMsg").getAsString());
    }

    @Test
    public void idCardPhotoLeftByBackAnswersCanceled() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);

        JsonObject answer = open("takePhotoIdCardPage", "front side", true);

        assertEquals(1, answer.get("code").getAsInt());
        assertEquals("canceled", answer.get("errorMsg").getAsString());
    }
}
