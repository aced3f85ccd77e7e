package app.trace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The native launch times Dart reads: the app's start and the Flutter host screen record when
 * each launch step happened, and getNativeLaunchInfo on the app-info channel answers them by
 * step name, in the order the steps ran.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchTimeRecorderTest {

    /** The host screen makes the process-wide PDA scan manager: leave none behind for others. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Test
    public void dartGetsTheLaunchStepsInOrder() {
        // Only a step's first time is kept: forget those of earlier tests, then start the app.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(LaunchTimeRecorder.class, "launchEvents")).clear();
        RuntimeEnvironment.getApplication();
        FlutterMainActivity host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        Object[] answer = new Object[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info",
                "getNativeLaunchInfo", null, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> steps = (Map<?, ?>) ((Map<?, ?>) answer[0]).get("nativeLaunchEventMap");
        Long created = (Long) steps.get("applicationOnCreateStart");
        Long started = (Long) steps.get("applicationOnCreateEnd");
        Long shown = (Long) steps.get("FlutterMainActivityOnCreateStart");
        assertNotNull(steps.toString(), created);
        assertTrue(steps.toString(), created <= started && started <= shown && shown <= System.currentTimeMillis());
    }
}
