/*
 * Checks the Dart logger channel after SoldaNixPlugin.register on a fresh engine's executor. Two
 * well-formed log calls must be answered true and must show up in Robolectric's captured log, one
 * under its given tag and one under flutter_log. Calls to logE and marmotReport with empty
 * arguments must be answered false.
 */
package app.soldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart logger channel as the host registers it: log calls are answered on a background worker
 * and their text reaches the Android log under the given tag (or "flutter_log"); calls without a
 * message, and marmot reports without an error type, are answered false.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoldaNixPluginTest {

    /**
     * Dispatches one call on the logger channel and waits up to 10 seconds on a latch for any of
     * the three replies, since the answer is expected from a background worker, not the test
     * thread; an error comes back as error: plus its message, and an unknown method as
     * notImplemented.
     */
    private static Object call(FlutterEngine engine, String method, Map<String, Object> args) throws Exception {
        final Object[] answer = new Object[1];
        final CountDownLatch answered = new CountDownLatch(1);
        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_logger", method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                        answered.countDown();
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error:" + message;
                        answered.countDown();
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                        answered.countDown();
                    }
                });
        // A missing reply fails the test and names the method, instead of returning null.
        assertTrue("no answer to " + method, answered.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    @Test
    public void logCallsReachTheLogAndBadCallsAreRefused() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        SoldaNixPlugin.register(engine.getDartExecutor());

        Map<String, Object> log = new HashMap<>();
        log.put("msg", "order 42 picked");
        log.put("tag", "picking");
        assertEquals(true, call(engine, "logI", log));
        Map<String, Object> untagged = new HashMap<>();
        untagged.put("msg", "no tag given");
        assertEquals(true, call(engine, "logW", untagged));

        boolean tagged = false;
        boolean defaultTag = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // logI is expected at VERBOSE level, not INFO. The flags are ORed over every captured
            // item, so the order of entries and any extra entries do not matter.
            tagged |= "picking".equals(item.tag) && "order 42 picked".equals(item.msg) && item.type == Log.VERBOSE;
            defaultTag |= "flutter_log".equals(item.tag) && "no tag given".equals(item.msg);
        }
        assertTrue(tagged);
        assertTrue(defaultTag);

        // The empty maps carry no msg and, for marmotReport, no error type, so both calls must be
        // refused with false.
        assertEquals(false, call(engine, "logE", new HashMap<String, Object>()));
        assertEquals(false, call(engine, "marmotReport", new HashMap<String, Object>()));
    }
}
