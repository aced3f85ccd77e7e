package xmg.mobilebase.arch.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

/**
 * After Foundation.init as the app's start calls it, instance() answers the app tools from the
 * provider and the package, the environment the app sets, loggers routed to the app's backend and
 * JSON request bodies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoundationTest {

    /**
     * Foundation keeps the first init of the process; other tests may have made it with their own
     * application, so this test starts from no instance.
     */
    @Before
    public void forgetEarlierInit() throws Exception {
        java.lang.reflect.Field instance = Foundation.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void instanceAnswersAfterInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Foundation.init((s, e) -> { }, app, new Foundation.InitProvider() {
            @Override
            public String deviceId() {
                return "device-1";
            }

            @Override
            public String versionName() {
                return "3.4.6";
            }
        }).environment().setEnv(Environment.Type.TEST);

        Foundation foundation = Foundation.instance();
        assertSame(app, foundation.app());
        assertEquals(app.getPackageName(), foundation.appTools().packageName());
        assertEquals("3.4.6", foundation.appTools().versionName());
        assertEquals("device-1", foundation.appTools().deviceId());
        assertEquals(AppTools.UNKNOWN, foundation.appTools().channelV2().get());
        assertFalse(foundation.environment().isProd());

        List<String> lines = new ArrayList<>();
        foundation.logger().replaceImpl(old -> (level, t, tag, format, args) -> {
            lines.add(level + " " + tag + " " + String.format(format, args));
            return 0;
        });
        foundation.logger().tag("T").i("a %d", 1).e("b");
        assertEquals(2, lines.size());
        assertEquals(Loggers.INFO + " T a 1", lines.get(0));

        Buffer body = new Buffer();
        foundation.resourceSupplier().newJsonBuilder().put("a", 1).putSupplier("b", () -> "x").build().writeTo(body);
        assertEquals("{\"a\":1,\"b\":\"x\"}", body.readUtf8());
        assertTrue(foundation.resourceSupplier().safeGson().get() != null);
    }
}
