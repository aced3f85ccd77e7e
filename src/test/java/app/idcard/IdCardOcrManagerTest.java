package app.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.pdascan.PdaScanManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import io.flutter.plugin.common.MethodChannel;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * ID-card OCR of a picture Dart asks for, with the OCR manager set up as the app's start does: on
 * a device without the OCR model the detection gives up after its wait and Dart gets code 2 with
 * no card; the manager is ready for another try.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdCardOcrManagerTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Test
    public void pictureWithoutOcrModelAnswersNoCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(app, app.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        DeviceFeatureManager.getInstance().getDeviceFeature().initIdCardOcr(app);
        File pic = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FlutterMainActivity host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        String channel = null;
        for (String name : host.getFlutterEngine().getDartExecutor().getChannels()) {
            if (name.endsWith("/flutter_open_native_page_for_result")) {
                channel = name;
            }
        }
        Object[] answer = {null};
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(channel, "pictureOCRForResult",
                Collections.singletonMap("picPath", pic.getPath()), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull(answer[0]);
        JsonObject resp = JsonParser.parseString((String) answer[0]).getAsJsonObject();
        assertEquals(2, resp.get("code").getAsInt());
        assertFalse(resp.getAsJsonObject("data").get("hasCard").getAsBoolean());
        assertFalse(IdCardOcrManager.getInstance().isReady());
    }
}
