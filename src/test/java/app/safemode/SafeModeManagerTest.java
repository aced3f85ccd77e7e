package app.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.safemode.SafeModeLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;

/**
 * Safe mode, which SplashActivity checks at each start: a start that dies before it has run ten
 * seconds in the foreground counts as aborted; after two aborted starts the next start is in safe
 * mode (first level), after three in the second level, whose fix wipes the app's data. A start that
 * lasts ten seconds clears the count; leaving to the background in first-level safe mode only
 * takes one off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeModeManagerTest {
    @Rule
    public TemporaryFolder appData = new TemporaryFolder();

    private Application app;
    /**
     * The app as safe mode sees it, with its data folder of its own (the wipe empties it).
     */
    private Context context;
    private Activity activity;
    private final List<SafeModeManager> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        prefs().edit().clear().commit();
        activity = Robolectric.buildActivity(Activity.class).get();
        context = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                File files = new File(appData.getRoot(), "files");
                files.mkdirs();
                return files;
            }

            @Override
            public File getCacheDir() {
                File cache = new File(appData.getRoot(), "cache");
                cache.mkdirs();
                return cache;
            }
        };
    }

    @After
    public void tearDown() {
        leaveEarlierProcesses();
        SafeModeHelper.setContext(null);
    }

    @Test
    public void abortedStartsLeadToSafeModeAndSecondLevelWipesData() throws Exception {
        abortedStart();
        abortedStart();
        SafeModeManager third = start();
        assertTrue(third.isInSafeMode());
        assertEquals(SafeModeLevel.ONE_LEVEL, third.getSafeModeLevel());
        foreground(third);

        SafeModeManager fourth = start();
        assertTrue(fourth.isInSafeMode());
        assertEquals(SafeModeLevel.TWO_LEVEL, fourth.getSafeModeLevel());

        File data = new File(context.getFilesDir(), "orders.db");
        Files.write(data.toPath(), new byte[]{1, 2, 3});
        fourth.applyFixes(context);
        // the wipe runs on the safe-mode worker: wait until it is through
        CountDownLatch done = new CountDownLatch(1);
        SafeModeHelper.getHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(data.exists());
    }

    @Test
    public void startThatLastsTenSecondsClearsTheCount() {
        // one earlier start died (its timer went with its process)
        prefs().edit().putInt("aborted_count_key", 1).commit();
        SafeModeManager second = start();
        foreground(second);
        assertEquals(2, prefs().getInt("aborted_count_key", -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(0, prefs().getInt("aborted_count_key", -1));
        assertFalse(start().isInSafeMode());
    }

    @Test
    public void backgroundInFirstLevelSafeModeTakesOneOff() {
        abortedStart();
        abortedStart();
        SafeModeManager third = start();
        foreground(third);
        assertEquals(3, prefs().getInt("aborted_count_key", -1));

        AppStateMonitor.getInstance().onActivityStopped(activity);

        assertEquals(2, prefs().getInt("aborted_count_key", -1));
        assertTrue(start().isInSafeMode());
    }

    /**
     * One start of the app's main process (TmsApplicationLike: SafeModeFactory's manager, init);
     * the managers of earlier starts went with their process.
     */
    private SafeModeManager start() {
        leaveEarlierProcesses();
        SafeModeManager manager = new SafeModeManager();
        manager.init(context);
        started.add(manager);
        return manager;
    }

    private void leaveEarlierProcesses() {
        for (SafeModeManager manager : started) {
            AppStateMonitor.getInstance().removeListener(manager);
        }
        if (AppStateMonitor.getInstance().isInForeground()) {
            AppStateMonitor.getInstance().onActivityStopped(activity);
        }
    }

    /** A start that reaches the foreground and dies before ten seconds. */
    private void abortedStart() {
        foreground(start());
    }

    /** The first screen of the start comes up. */
    private void foreground(SafeModeManager manager) {
        AppStateMonitor.getInstance().onActivityStarted(activity);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("safe_mode_config", Context.MODE_MULTI_PROCESS);
    }
}
