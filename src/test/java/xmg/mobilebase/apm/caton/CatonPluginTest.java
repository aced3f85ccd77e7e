package xmg.mobilebase.apm.caton;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Looper;
import android.util.Printer;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import app.config6.AppContext;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The stall monitor as the app starts it (ApmApi.initPapm): it becomes the main looper's printer;
 * while a visible app's message runs, the main thread's stack is sampled once a second, and a stack
 * the thread stayed on for over 1.5 s is written as a CATON report for upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatonPluginTest {

    @Test
    public void stallIsSavedWithItsStack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        Field instance = CatonPlugin.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();

        Field logging = Looper.class.getDeclaredField("mLogging");
        logging.setAccessible(true);
        Printer printer = (Printer) logging.get(Looper.getMainLooper());
        assertSame(CatonPlugin.getInstance(), printer);

        printer.println(">>>>> Dispatching to Handler (android.os.Handler) {1f} app.Slow@2d: 0");
        for (int i = 0; i < 3; i++) {
            decodeSlowly();
        }
        layoutSlowly();
        printer.println("<<<<< Finished to Handler (android.os.Handler) {1f} app.Slow@2d");

        File dir = new File(ApmManager.getInstance().getPapmDir(), "caton");
        File[] reports = null;
        for (int i = 0; i < 100 && (reports == null || reports.length == 0); i++) {
            Thread.sleep(50);
            reports = dir.listFiles();
        }
        shown.pause().stop().destroy();
        assertNotNull(reports);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("CATON") && report.contains("decodeSlowly"));
    }

    /** The main thread stays here while the clock moves on by a second (the sampler's period). */
    private static void decodeSlowly() throws InterruptedException {
        holdWhileClockAdvances();
    }

    private static void layoutSlowly() throws InterruptedException {
        holdWhileClockAdvances();
    }

    private static void holdWhileClockAdvances() throws InterruptedException {
        Thread clock = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        });
        clock.start();
        Thread.sleep(300);
        clock.join();
    }
}
