package keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvetor.bg.activity.OnePxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Keep-alive under the app's own start, with the default config (its pixel switch on): the screen
 * going off opens the one-pixel window, and the screen coming on tells it to close.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveInitTest {

    @Test
    public void pixelWindowFollowsTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePxActivity.class.getName(), started.getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        boolean finishSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            finishSent |= "finish_one_px_activity".equals(sent.getAction());
        }
        assertTrue(finishSent);
    }
}
