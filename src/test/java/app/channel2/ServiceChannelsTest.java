/*
 * Runs the camera and scan service channels against a real FlutterEngine. Each test sends a method
 * call through the engine's DartExecutor, drains the main looper and records the answer in an
 * Answer. The tests check the answers for a known call, for empty input and for unhandled method
 * names.
 */
package app.channel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera and scan service channels as the Flutter host registers them: a call from Dart reaches
 * the handler through the engine's messenger and its answer comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceChannelsTest {

    private FlutterEngine engine;

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // Both channels are registered on the same executor before each test, so every test can
        // reach either channel by name.
        CameraServiceChannel.registerWith(null, engine.getDartExecutor());
        ScanServiceChannel.registerWith(null, engine.getDartExecutor());
    }

    @Test
    public void preInitCameraAnswersTrue() {
        Answer answer = call("com.melvetor.bg/camera_service", "preInitCamera", null);
        assertEquals(Boolean.TRUE, answer.value);
    }

    @Test
    public void scanFileWithoutPathAnswersEmptyMap() {
        Map<String, Object> args = new HashMap<>();
        // An empty filePath must produce an empty map, not an error.
        args.put("filePath", "");
        Answer answer = call("com.melvetor.bg/scan_service", "scanFile", args);
        assertEquals(Collections.emptyMap(), answer.value);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Method names the handlers do not know must end in notImplemented, not in an error or
        // silence.
        assertTrue(call("com.melvetor.bg/scan_service", "scanImage", null).notImplemented);
        assertTrue(call("com.melvetor.bg/camera_service", "closeCamera", null).notImplemented);
    }

    private Answer call(String channel, String method, Object args) {
        Answer answer = new Answer();
        engine.getDartExecutor().dispatchMethodCall(channel, method, args, answer);
        // Idling the main looper delivers any answer the handler posted to the main thread before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test when no Result method was called at all.
        assertTrue("no answer from " + channel + "#" + method, answer.answered);
        return answer;
    }

    /**
     * Records which of the three Result callbacks fired. An error is folded into value as "code:
     * message", so a failed call shows its reason in an assertion message.
     */
    private static final class Answer implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            value = code + ": " + message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
