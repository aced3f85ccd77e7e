package com.melvetor.bg.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The boot broadcast reaches the manifest's boot receivers; the reboot flag they set is reported
 * once (AppInfoPlugin's isReboot) and then cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BootReceiverTest {

    @Test
    public void bootBroadcastIsReportedOnce() {
        BootReceiver.consumeBootReceived();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BootReceiver.consumeBootReceived());
        assertFalse(BootReceiver.consumeBootReceived());
    }
}
