/*
 * Checks that FingerModelController picks its keep-alive strategy from the manufacturer set on
 * ShadowBuild, and that GoldFingerPlugin.startAutoTask acts only once until GoldFinger.reactivate
 * is called. The strategy and the run-once state are static, so each init call rebuilds the choice
 * and tearDown reactivates after every test. The started activity is polled for rather than read
 * once, because the task may start it off the test thread.
 */
package com.melvetor.bg.mbasic.goldfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import plugin.goldfinger.GoldFingerPlugin;

/**
 * The keep-alive assistant picks the ROM strategy for the device from its model and runs it once
 * (here Xiaomi: this app's settings page opens); it runs again only after reactivate; a device of
 * no known ROM gets no strategy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoldFingerTest {

    @After
    public void tearDown() {
        // Clears the run-once state so that the first startAutoTask of a later test is not
        // ignored.
        GoldFinger.reactivate();
    }

    @Test
    public void picksRomStrategyAndRunsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Xiaomi");
        FingerModelController.init(app, GoldFingerPlugin.loadKeepAliveModel());
        assertEquals("XiaoMiCommonFinger", FingerModelController.getStrategy().getName());

        GoldFingerPlugin.startAutoTask(app);
        Intent started = awaitStarted(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());

        GoldFingerPlugin.startAutoTask(app);
        // This is a second run without reactivate, so nothing should start. The 200 ms wait gives
        // a late start time to appear before the test asserts that there was none.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        GoldFinger.reactivate();
        GoldFingerPlugin.startAutoTask(app);
        awaitStarted(app);

        ShadowBuild.setManufacturer("Google");
        FingerModelController.init(app, GoldFingerPlugin.loadKeepAliveModel());
        assertNull(FingerModelController.getStrategy());
    }

    private static Intent awaitStarted(Application app) throws InterruptedException {
        // Polls up to 100 times with 20 ms pauses, about two seconds in all, and returns the first
        // started intent. getNextStartedActivity takes the intent off the shadow's list, so a
        // later poll sees only newer starts.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }
}
