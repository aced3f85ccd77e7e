package screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.XmgActivityThread;
import android.view.WindowManager;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;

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
 * Dart's enable_screenshot on the host screen: false makes the window secure, true clears it; an
 * argument that is no boolean changes nothing and answers false.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenShotPluginTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    private static Object enable(FlutterMainActivity host, Object allowed) {
        final Object[] answer = new Object[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_screen_shot",
                "enable_screenshot", allowed, new MethodChannel.Result() {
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

    private static boolean secure(FlutterMainActivity host) {
        return (host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void dartSwitchesScreenshotsOfTheHostScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ActivityController<FlutterMainActivity> controller = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        FlutterMainActivity host = controller.get();

        assertEquals(true, enable(host, false));
        assertTrue(secure(host));
        assertEquals(false, enable(host, "yes"));
        assertTrue(secure(host));
        assertEquals(true, enable(host, true));
        assertEquals(false, secure(host));
        controller.destroy();
    }
}
