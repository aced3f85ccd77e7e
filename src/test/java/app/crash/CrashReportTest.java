package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.XmgActivityThread;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import apm.info.CommonInfo;
import app.config6.AppContext;
import crash.report.CrashReportFiles;

import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.arch.foundation.Foundation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The crash and ANR job as the app's start sets it up (ApmApi.initPapm with the app's provider): an
 * uncaught Java exception is written to a crash file for the next upload and then handed on to
 * the handler that was there before; an ANR dump the crash SDK hands over becomes a saved ANR
 * report with the main thread's stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportTest {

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
    public void uncaughtExceptionIsSavedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        Application app = startApm();

        IllegalStateException crash = new IllegalStateException("boom in worker");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);

        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
        File[] files = CrashReportFiles.getCrashDir(app).listFiles((dir, name) -> name.startsWith("java_") && name.endsWith(".temucrash"));
        assertNotNull(files);
        assertEquals(1, files.length);
        String saved = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("boom in worker"));
    }

    @Test
    public void javaCrashReportFieldsHoldTheirOwnValues() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        Application app = startApm();
        // The device facts that the start's deferred init task reads, read here at once.
        CommonInfo.getInstance().loadConfig();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));

        File[] files = CrashReportFiles.getCrashDir(app).listFiles((dir, name) -> name.startsWith("java_") && name.endsWith(".temucrash"));
        assertNotNull(files);
        assertEquals(1, files.length);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        // No log reader is loaded here, so the logcat field is empty.
        assertEquals("", saved.getJSONObject("content").getJSONObject("crashInfoBase").getString("logcat"));
        // The host has no su binary, so the device is not rooted.
        assertFalse(saved.getJSONObject("content").getJSONObject("deviceInfo").getBoolean("rootFlag"));
    }

    @Test
    public void anrDumpBecomesSavedReport() throws Exception {
        startApm();
        File dump = new File(CrashPlugin.getTombstoneDir(), "tombstone_1.anr.xcrash");
        dump.getParentFile().mkdirs();
        String trace = "pid: 4321, tid: 4321, name: main  >>> com.melvetor.bg <<<\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  at com.melvetor.bg.ui.Slow.waitForLock(Slow.java:42)\n"
                + "  at android.os.Handler.dispatchMessage(Handler.java:106)\n\n";
        Files.write(dump.toPath(), trace.getBytes(StandardCharsets.UTF_8));

        CrashPlugin.getInstance().onCrashFile(dump.getAbsolutePath(), null);

        File[] saved = new File(ApmManager.getInstance().getPapmDir(), "anr").listFiles((dir, name) -> name.endsWith(".anr.json"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        String report = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("com.melvetor.bg.ui.Slow.waitForLock"));
        assertFalse("the dump is consumed", dump.exists());
    }

    @Test
    public void nativeCrashReportKeepsTheLastOtherThread() throws Exception {
        Application app = startApm();
        File tombstone = new File(CrashPlugin.getTombstoneDir(), "tombstone_2.native.xcrash");
        tombstone.getParentFile().mkdirs();
        String sep = "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n";
        String text = "App version: '3.4.6'\n"
                + "pid: 4321, tid: 4321, name: main  >>> com.melvetor.bg <<<\n"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n\n"
                + "backtrace:\n"
                + "    #00 pc 0000000000012345  /data/app/lib/arm64/libocr.so (detect+20)\n\n"
                + sep
                + "pid: 4321, tid: 4400, name: Worker  >>> com.melvetor.bg <<<\n\n"
                + "backtrace:\n"
                + "    #00 pc 0000000000054321  /system/lib64/libc.so (__futex_wait+8)\n\n"
                + sep
                + "pid: 4321, tid: 4401, name: Loader  >>> com.melvetor.bg <<<\n\n"
                + "backtrace:\n"
                + "    #00 pc 0000000000067890  /data/app/lib/arm64/libload.so (load+12)\n\n";
        Files.write(tombstone.toPath(), text.getBytes(StandardCharsets.UTF_8));

        CrashPlugin.getInstance().onCrashFile(tombstone.getAbsolutePath(), null);

        File[] files = CrashReportFiles.getCrashDir(app).listFiles((dir, name) -> name.startsWith("native_") && name.endsWith(".temucrash"));
        assertNotNull(files);
        assertEquals(1, files.length);
        String saved = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"threadNo\":4400") && saved.contains("\"threadNo\":4401"));
    }
}
