package zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Looper;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.helper.push.TitanPushDispatcher;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Flutter push channel on the host screen: a long-link push that comes before Dart's init is
 * kept and handed over by readCacheMessage (once); after init a push goes straight to Dart, and
 * after the screen is gone pushes are kept again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZaldeTorPluginTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    private static TitanPushMessage push(String msgId) {
        TitanPushMessage message = new TitanPushMessage();
        message.bizType = TitanPushDispatcher.TMS_PUSH_BIZ_TYPE;
        message.msgId = msgId;
        message.msgBody = "{}";
        return message;
    }

    private static Object call(FlutterMainActivity host, String method) {
        final Object[] answer = new Object[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_push", method, null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error " + code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }

    @Test
    public void pushesWaitForDartInitThenGoStraightToDart() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        TitanPushDispatcher dispatcher = TitanPushDispatcher.getInstance();
        dispatcher.pollMessages(true);
        ActivityController<FlutterMainActivity> controller = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        FlutterMainActivity host = controller.get();

        assertFalse(dispatcher.handleMessage(push("m1")));
        List<?> cached = (List<?>) call(host, "readCacheMessage");
        assertEquals(1, cached.size());
        assertEquals("m1", ((Map<?, ?>) cached.get(0)).get("msgId"));
        assertTrue(((List<?>) call(host, "readCacheMessage")).isEmpty());

        call(host, "init");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(dispatcher.handleMessage(push("m2")));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("[to dart] com.xunmeng.tms/flutter_push titanPush"));
        assertTrue(printed.toString(), printed.toString().contains("m2"));
        assertTrue(dispatcher.pollMessages(true).isEmpty());
        controller.destroy();
        assertFalse(dispatcher.handleMessage(push("m3")));
        dispatcher.pollMessages(true);
    }
}
