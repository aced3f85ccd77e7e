package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Login through the IM app when that app is not installed: the call is answered at once with the
 * callback URL carrying the error, and nothing is launched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KnockAuthTest {

    @Test
    public void missingImAppAnswersTheCallbackUrlWithAnError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        KnockAuth.startKnockLogin(activity.getPackageManager(), activity, new MethodChannel.Result() {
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
        });

        assertEquals(1, answers.size());
        assertTrue(String.valueOf(answers.get(0)).contains("://com.melvetor.bg/loginResult?error_msg="));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The answered call is done: a later check answers nothing more.
        KnockAuth.checkLoginState();
        assertEquals(1, answers.size());
    }
}
