/*
 * Checks the openPageForResult handler that FlutterMainActivity serves on its open-native-page
 * channel. Each test builds the activity with Robolectric, dispatches the method call on the
 * activity's engine and idles the main looper. For "takePhotoIdCardPage", the started intent must
 * carry the params as "tips". After the shadow delivers RESULT_OK with a "filePath" extra, the
 * Answer must hold a JSON string with code 0 and that path as data. An unknown page name is
 * answered with code 3. setUp does the app-wide init before the activity is built, and tearDown
 * clears the PDA scan manager's static instance.
 */
package app.flutter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;

import xmg.mobilebase.arch.foundation.Foundation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Dart opens a native page for its result through the Flutter host: the page is started for a
 * result and what it returns (the photo's path) comes back to Dart as the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlutterOpenPageHandlerTest {

    /**
     * Must match the channel the host activity registers, or the dispatch reaches no handler.
     */
    private static final String CHANNEL = "com.xunmeng.tms/flutter_open_native_page_for_result";

    /** The host's screen touches process-wide managers (the PDA scan manager): leave none behind. */
    @After
    public void tearDown() {
        // Reflection nulls the private static field so the next test builds its own manager.
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Before
    public void setUp() {
        // as the app's start does before the first screen
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        // Foundation gets the application and a supplier that always returns "device-1", before
        // any activity is built.
        Foundation.init(app, () -> "device-1");
    }

    @Test
    public void photoPageAnswersWithThePathItReturns() {
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists before the call is dispatched.
        FlutterMainActivity host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("openPageName", "takePhotoIdCardPage");
        // These params come back on the started intent as the "tips" extra.
        args.put("flutterOpenPageParams", "front side");
        Answer answer = new Answer();

        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(CHANNEL, "openPageForResult", args, answer);
        shadowOf(Looper.getMainLooper()).idle();

        // Null when the handler started no activity for a result; the next line turns that into a
        // clear failure.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no page started", started);
        assertEquals("front side", started.intent.getStringExtra("tips"));
        // receiveResult hands the result to the host for the intent it started, as the system
        // would after the page closes.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", "/data/photo.jpg"));
        // The answer to Dart is made during result handling; idling lets any posted part of it run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The answer is a JSON string with a numeric code and a data field, not a map.
        JsonObject resp = JsonParser.parseString((String) answer.value).getAsJsonObject();
        assertEquals(0, resp.get("code").getAsInt());
        assertEquals("/data/photo.jpg", resp.get("data").getAsString());
    }

    @Test
    public void unknownPageAnswersCode3() {
        FlutterMainActivity host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("openPageName", "noSuchPage");
        Answer answer = new Answer();

        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(CHANNEL, "openPageForResult", args, answer);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(answer.answered);
        // No page is started for an unknown name; the handler answers code 3 straight away.
        assertEquals(3, JsonParser.parseString((String) answer.value).getAsJsonObject().get("code").getAsInt());
    }

    private static final class Answer implements MethodChannel.Result {
        boolean answered;
        Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            // An error is stored as "code: message", which the JSON parse above would reject and
            // so make the test fail.
            value = code + ": " + message;
        }

        @Override
        public void notImplemented() {
            answered = true;
        }
    }
}
