package com.melvetor.bg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the Flutter host screen joins of the app shell: the system-dialog receiver lives as long
 * as the screen, and Dart hears when the app comes to the foreground and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostJobsTest {

    private static long dialogReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).count();
    }

    @Test
    public void dialogReceiverLivesWithHost() {
        ActivityController<FlutterMainActivity> host = Robolectric.buildActivity(FlutterMainActivity.class).setup();
        assertEquals(1, dialogReceivers());
        host.pause().stop().destroy();
        assertEquals(0, dialogReceivers());
    }

    @Test
    public void dartHearsAppForegroundAndBackground() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Android creates the manifest's providers (here androidx.startup's, which starts the
        // process lifecycle) when the process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvetor.bg.androidx-startup");
        ActivityController<FlutterMainActivity> host = null;
        try {
            host = Robolectric.buildActivity(FlutterMainActivity.class).setup();
            host.pause().stop();
            // the process lifecycle reports the app stopped after its delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            System.setOut(out);
            if (host != null) {
                host.destroy();
            }
        }
        assertTrue(printed.toString(), printed.toString().contains("/LifecycleObserver onAppForeground"));
        assertTrue(printed.toString(), printed.toString().contains("/LifecycleObserver onAppBackground"));
    }
}
