package xmg.mobilebase.apm.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Intent;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config6.AppContext;
import crash.report.CrashReportFiles;
import xmg.mobilebase.apm.crash.data.CrashIntent;
import xmg.mobilebase.apm.crash.service.CrashReportIntentService;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Crash reports on their way to the server: a crash starts the report service with the saved crash
 * file; an error the app caught and logged is saved as a "wrong" report and handed to the upload,
 * the file staying until the server takes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportServiceTest {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static Application startApm() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
        return app;
    }

    @Test
    public void crashStartsReportServiceWithSavedFile() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        Application app = startApm();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CrashReportIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("papm.crash.service.action.crashReport", started.getAction());
        CrashIntent crashIntent = started.getParcelableExtra("crashIntent");
        assertTrue(new File(crashIntent.getType()).isFile());
    }

    @Test
    public void handledErrorIsSavedForUpload() throws Exception {
        Application app = startApm();

        ModuleApi.get(ApmApi.class).logHandlerThrowable(new IllegalArgumentException("bad scan input"));

        File[] saved = null;
        for (int i = 0; i < 100 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(50);
            saved = CrashReportFiles.getCrashDir(app).listFiles((dir, name) -> name.endsWith(".temuwrong"));
        }
        assertNotNull(saved);
        assertEquals(1, saved.length);
        String report = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("bad scan input"));
    }
}
