/*
 * Drives the logger plugin through a real FlutterEngine's Dart executor, as if Dart had sent
 * method calls on the plugin's channel, then reads Robolectric's ShadowLog to see what reached the
 * native log. The call helper builds the tag and msg argument map and keeps whichever result
 * callback fires. The test checks each answer first, then the log records for each tag in write
 * order.
 */
package logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart side's logger channel as the Flutter host adds it: each level method writes the Dart
 * tag and message to the native log at that level, text with '%' unchanged; an unknown method
 * writes nothing and still answers true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerPluginTest {

    /**
     * Returns the answer only if the plugin replies inside dispatchMethodCall; a reply that comes
     * later leaves the slot null, and the equality checks then fail. An error reply becomes
     * "error:" plus its message, so it can never equal true.
     */
    private static Object call(FlutterEngine engine, String method, String tag, String msg) {
        Map<String, Object> args = new HashMap<>();
        args.put("tag", tag);
        args.put("msg", msg);
        // The one-element array lets the anonymous callback hand a result back to the enclosing
        // method.
        final Object[] answer = new Object[1];
        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms.logger_plugin", method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error:" + message;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    @Test
    public void dartLogsReachTheNativeLog() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new LoggerPlugin());

        // The text contains '%', so it would be altered if it went through a format string; here
        // it must come back unchanged.
        assertEquals(true, call(engine, "w", "DartPage", "upload 100% done"));
        assertEquals(true, call(engine, "e", "DartPage", "failed %d times"));
        // "x" is not a level method: it must still answer true and leave nothing under DartOther.
        assertEquals(true, call(engine, "x", "DartOther", "dropped"));

        // The records come back in write order, so index 0 is the "w" call and index 1 the "e"
        // call.
        List<ShadowLog.LogItem> page = ShadowLog.getLogsForTag("DartPage");
        assertEquals(2, page.size());
        assertEquals(Log.WARN, page.get(0).type);
        assertEquals("upload 100% done", page.get(0).msg);
        assertEquals(Log.ERROR, page.get(1).type);
        assertEquals("failed %d times", page.get(1).msg);
        assertTrue(ShadowLog.getLogsForTag("DartOther").isEmpty());
    }
}
