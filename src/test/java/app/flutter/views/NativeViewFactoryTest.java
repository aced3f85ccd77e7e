/*
 * Drives NativeViewFactory the way Dart does. hostEngine registers the factory on a
 * FlutterEngine's platform-view registry. create encodes the creation params, dispatches a
 * "create" call on the flutter/platform_views channel, and idles the main looper until the Answer
 * is filled. A "scanView" request should return the view id, leave a view in the controller and
 * open a method channel named after the view type and id. Any other type should throw UnknownError
 * and leave no view behind.
 */
package app.flutter.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The native views of the Flutter host: the factory registered under its view type makes the scan
 * view Dart asks for (with its own method channel), and fails on a view type it does not know
 * rather than give no view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeViewFactoryTest {

    @Test
    public void scanViewIsCreatedWithItsChannel() {
        FlutterEngine engine = hostEngine();

        Answer answer = create(engine, 7, "scanView");

        // The platform-views channel answers a successful create with the id that was asked for.
        assertEquals(7, answer.value);
        assertNotNull(engine.getPlatformViewsController().getPlatformViewById(7));
        // The view's channel name is VIEW_TYPE, a slash and the view id, so the view with id 7
        // gets VIEW_TYPE + "/7".
        assertTrue(engine.getDartExecutor().getChannels().contains(NativeViewFactory.VIEW_TYPE + "/7"));
    }

    @Test
    public void unknownViewTypeFails() {
        FlutterEngine engine = hostEngine();

        // The test expects the failure to escape the dispatch as an exception, not to arrive as an
        // error answer.
        assertThrows(UnknownError.class, () -> create(engine, 8, "mapView"));
        assertNull(engine.getPlatformViewsController().getPlatformViewById(8));
    }

    /** The engine as the Flutter host sets it up: the factory under its view type. */
    private static FlutterEngine hostEngine() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        FlutterEngine engine = new FlutterEngine(app);
        // The factory gets the engine's own Dart messenger, the same one through which the view's
        // channel is later found.
        engine.getPlatformViewsController().getRegistry().registerViewFactory(NativeViewFactory.VIEW_TYPE,
                new NativeViewFactory(engine.getDartExecutor().getBinaryMessenger()));
        return engine;
    }

    private static Answer create(FlutterEngine engine, int id, String viewType) {
        Map<String, Object> params = new HashMap<>();
        params.put("viewType", viewType);
        // Creation params travel as a byte array encoded with the standard codec, the form the
        // platform-views channel passes to the factory.
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
        // Only the remaining bytes are copied, which are exactly the encoded message.
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        Map<String, Object> args = new HashMap<>();
        args.put("id", id);
        // The outer viewType picks the registered factory; the viewType inside params picks which
        // native view the factory builds.
        args.put("viewType", NativeViewFactory.VIEW_TYPE);
        args.put("params", bytes);
        Answer answer = new Answer();
        engine.getDartExecutor().dispatchMethodCall("flutter/platform_views", "create", args, answer);
        // Work posted to the main looper must run before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails at once if nothing answered, so a test does not go on with an empty value.
        assertTrue("no answer", answer.answered);
        return answer;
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
            // An error is folded into value as "code: message" so an assertion on value shows it.
            value = code + ": " + message;
        }

        @Override
        public void notImplemented() {
            // notImplemented counts as an answer but leaves value null.
            answered = true;
        }
    }
}
