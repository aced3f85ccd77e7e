package crash.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.SharedPreferences;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config6.AppContext;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The rule the crash report service asks before it uploads a crash (CrashUploadLimiter, kept in
 * the APM store): crashes must be the interval apart, twenty intervals when it is the same crash
 * (same stack MD5) again, and a process uploads at most the limit's number of crashes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashUploadLimiterTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
        forgetUploads();
    }

    /** The store is the process's: leave no uploads behind. */
    @After
    public void forgetUploads() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        SharedPreferences.Editor editor = ApmManager.getInstance().getSharedPreferences().edit();
        for (String type : new String[]{"crash", "anr"}) {
            editor.remove("last_" + type + "_time_562").remove("last_" + type + "_md5_570")
                    .remove("previous_" + type + "_count_570");
        }
        editor.commit();
    }

    @Test
    public void uploadsAreSpacedAndCountedPerProcess() {
        long t = 1_700_000_000_000L;
        long minute = 60_000L;
        assertTrue(CrashUploadLimiter.canUpload(1, t, minute, 2, "stack-a"));
        CrashUploadLimiter.recordUpload(1, t, "stack-a");

        assertFalse(CrashUploadLimiter.canUpload(1, t + 30_000L, minute, 2, "stack-b"));
        assertTrue(CrashUploadLimiter.canUpload(1, t + 2 * minute, minute, 2, "stack-b"));
        assertFalse(CrashUploadLimiter.canUpload(1, t + 2 * minute, minute, 2, "stack-a"));
        assertTrue(CrashUploadLimiter.canUpload(1, t + 20 * minute, minute, 2, "stack-a"));

        CrashUploadLimiter.recordUpload(1, t + 2 * minute, "stack-b");
        assertFalse(CrashUploadLimiter.canUpload(1, t + 60 * minute, minute, 2, "stack-c"));
        // other kinds (here ANR) are counted on their own
        assertTrue(CrashUploadLimiter.canUpload(2, t + 60 * minute, minute, 2, "stack-c"));
    }

    @Test
    public void anotherProcessKeepsItsCountWhenThisOneUploads() {
        ApmManager.getInstance().getSharedPreferences().edit()
                .putString("previous_crash_count_570", "{\"app:push\":2}").commit();

        CrashUploadLimiter.recordUpload(1, 1_700_000_000_000L, "stack-a");

        String counts = ApmManager.getInstance().getSharedPreferences().getString("previous_crash_count_570", "");
        assertTrue(counts, counts.contains("\"app:push\":2"));
    }
}
