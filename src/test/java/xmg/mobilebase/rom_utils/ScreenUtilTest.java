package xmg.mobilebase.rom_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.XmgActivityThread;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;

/**
 * The screen state: until a screen broadcast has come it is read from the power and keyguard
 * services; the first query has the screen receiver registered (with the cache AB on, as by
 * default), after which screen off and user present broadcasts give the state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenUtilTest {

    @Test
    public void stateComesFromServicesThenFromScreenBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        XmgActivityThread.setApplication(app);
        AppContext.setApplication(app);
        ReflectionHelpers.setStaticField(ScreenUtil.class, "screenStatus", null);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(0, ScreenUtil.getScreenStatus());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertEquals(2, ScreenUtil.getScreenStatus());

        // the registration the first query scheduled (it runs 10 s later on the tool pool)
        ReflectionHelpers.callStaticMethod(ScreenUtil.class, "doRegisterScreenReceiver");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ScreenUtil.getScreenStatus());
        assertFalse(ScreenUtil.isScreenOn());
        assertTrue(ScreenUtil.isKeyguardLocked());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(2, ScreenUtil.getScreenStatus());
        assertFalse(ScreenUtil.isKeyguardLocked());
    }
}
