package com.melvetor.bg.launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The start's answers to the app's permission requests, as Android 11 and later give them: a second denial is for
 * good, a request of only such permissions is denied at once, and the app's settings screen grants them; and its
 * launch of the launcher activity, before the work the application queued on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = LauncherSession.AppServices.class)
public class LauncherSessionTest {

    @Test
    public void secondDenialIsForGoodAndTheSettingsScreenGrants() throws Exception {
        Path script = Files.createTempFile("actions", ".txt");
        Files.write(script, Arrays.asList("click dialog_init_permission_confirm", "deny",
                "click dialog_init_permission_confirm", "deny", "click button2", "back",
                "click dialog_init_permission_confirm", "click button2", "allow", "back"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        System.setProperty("launcher.script", script.toString());
        System.setOut(new PrintStream(out, true));
        try {
            new LauncherSession().run();
        } finally {
            System.setOut(console);
            System.clearProperty("launcher.script");
            System.clearProperty("robolectric.bindRealServices");
            Thread.setDefaultUncaughtExceptionHandler(handler);
            Files.delete(script);
        }
        // the output after each action
        String[] after = out.toString().split("\n> ");
        assertTrue(after[2], after[2].contains("dialog app.permission.dialogs.NoticeDialog")); // first deny: rationale
        assertTrue(after[4], after[4].contains("dialog androidx.appcompat.app.AlertDialog")); // second: confirm dialog
        assertTrue(after[5], after[5].contains("started: Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertTrue(after[6], after[6].contains("dialog app.permission.dialogs.NoticeDialog")); // resumed, checks again
        assertTrue(after[7], after[7].contains("(denied for good: denied)") && !after[7].contains("(allow | deny)")
                && after[7].contains("dialog androidx.appcompat.app.AlertDialog"));
        assertTrue(after[10], after[10].contains("== screen com.melvetor.bg.activity.FlutterMainActivity"));
        // as on a device, the launcher activity is created before the main thread runs what the start queued there
        String log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        int created = log.indexOf("SplashActivity@"), queued = log.indexOf("start location report service from");
        assertTrue(created + " < " + queued, created >= 0 && created < queued);
    }
}
