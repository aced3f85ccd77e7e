package com.melvetor.bg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;

import com.melvetor.bg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The keep-alive screens: the background-run check shows the power-save state and opens its
 * settings; the one-pixel window stays only while the keyguard is locked and closes on the
 * app's finish broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveScreensTest {

    @Test
    public void checkScreenShowsPowerSaveAndOpensItsSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        KeepAliveCheckActivity screen = Robolectric.buildActivity(KeepAliveCheckActivity.class).setup().get();
        Button powerSave = screen.findViewById(R.id.power_save_set_bt);
        assertTrue(powerSave.isEnabled());
        assertEquals(screen.getString(R.string.opened), powerSave.getText().toString());
        powerSave.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, started.getAction());
    }

    @Test
    public void batteryOptimizationButtonStaysOpenWhileNotWhitelisted() {
        KeepAliveCheckActivity screen = Robolectric.buildActivity(KeepAliveCheckActivity.class).setup().get();
        Button batteryOpt = screen.findViewById(R.id.battery_opt_set_bt);
        assertTrue(batteryOpt.isEnabled());
        assertEquals(screen.getString(R.string.opened), batteryOpt.getText().toString());
    }

    @Test
    public void onePixelWindowLivesWhileLocked() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowKeyguardManager keyguard = shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setinRestrictedInputMode(false);
        assertTrue(Robolectric.buildActivity(OnePxActivity.class).setup().get().isFinishing());

        keyguard.setinRestrictedInputMode(true);
        ActivityController<OnePxActivity> locked = Robolectric.buildActivity(OnePxActivity.class).setup();
        assertEquals(1, locked.get().getWindow().getAttributes().width);
        assertFalse(locked.get().isFinishing());
        app.sendBroadcast(new Intent("finish_one_px_activity"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(locked.get().isFinishing());
        locked.destroy();
    }
}
