package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.app.TmsApplication;
import com.melvetor.bg.pdascan.PdaScanManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
 * Login through the IM app. When that app is not installed, the call is answered at once with the
 * callback URL carrying the error, and nothing is launched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KnockAuthTest {

    /** The host screen makes the process-wide PDA scan manager: leave none behind for others. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Test
    public void missingImAppAnswersTheCallbackUrlWithAnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        KnockAuth.startKnockLogin(activity.getPackageManager(), activity, into(answers));

        assertEquals(1, answers.size());
        assertTrue(String.valueOf(answers.get(0)).contains("://com.melvetor.bg/loginResult?error_msg="));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The answered call is done: a later check answers nothing more.
        KnockAuth.checkLoginState();
        assertEquals(1, answers.size());
    }

    /**
     * With the IM app installed, Dart's login call from the host screen opens the IM app's auth
     * page; the IM app's answer comes back to the host as the deep link, which answers Dart's call
     * with its URL, kept once for getCachedKnockLoginCode.
     */
    @Test
    @Config(application = TmsApplication.class)
    public void imAppAnswerReachesDartThroughTheHost() {
        PackageInfo im = new PackageInfo();
        im.packageName = "com.xunmeng.im";
        im.versionCode = 1070200;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(im);
        ActivityController<FlutterMainActivity> host = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        List<Object> answers = new ArrayList<>();
        DartExecutor dart = host.get().getFlutterEngine().getDartExecutor();
        dart.dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info", "getLoginCodeByKnock", null, into(answers));

        Intent auth = shadowOf(host.get()).getNextStartedActivity();
        assertTrue(auth.getDataString(), auth.getDataString().startsWith("knock://com.xunmeng.im/auth?"));
        assertTrue(answers.isEmpty());

        host.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pddbg://com.melvetor.bg/loginResult?code=c-1"))).resume();
        assertEquals(Collections.singletonList("pddbg://com.melvetor.bg/loginResult?code=c-1"), answers);
        dart.dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info", "getCachedKnockLoginCode", null, into(answers));
        dart.dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info", "getCachedKnockLoginCode", null, into(answers));
        assertEquals(Arrays.asList(answers.get(0), answers.get(0), ""), answers);
    }

    /** A second login call while the first still waits answers the first, so it never hangs. */
    @Test
    public void secondLoginAnswersTheFirstPendingCall() {
        PackageInfo im = new PackageInfo();
        im.packageName = "com.xunmeng.im";
        im.versionCode = 1070200;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(im);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> first = new ArrayList<>();
        KnockAuth.startKnockLogin(activity.getPackageManager(), activity, into(first));
        assertTrue(first.isEmpty());

        KnockAuth.startKnockLogin(activity.getPackageManager(), activity, into(new ArrayList<>()));
        assertEquals(1, first.size());
        assertTrue(String.valueOf(first.get(0)).contains("://com.melvetor.bg/loginResult?error_msg="));
        KnockAuth.checkLoginState();
    }

    private static MethodChannel.Result into(List<Object> answers) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }
}
