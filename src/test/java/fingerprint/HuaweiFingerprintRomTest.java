package fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.melvetor.bg.mbasic.goldfinger.FingerModelController;
import com.melvetor.bg.mbasic.goldfinger.keealive.KeepAliveStrategy;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import accessibility.click.ProgressReporter;
import plugin.goldfinger.GoldFingerPlugin;

/**
 * The keep-alive guide on a Huawei device (the strategy the assistant picks there): it opens the
 * system settings and reports 20 % done; without the assistant's accessibility service it cannot
 * find "apps and services", so it stops and tells its caller stage 2 failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HuaweiFingerprintRomTest {

    @After
    public void tearDown() {
        ProgressReporter.setListener(null);
    }

    @Test
    public void opensSettingsAndReportsTheStageItCouldNotPass() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HUAWEI");
        FingerModelController.init(app, GoldFingerPlugin.loadKeepAliveModel());
        KeepAliveStrategy strategy = FingerModelController.getStrategy();
        assertEquals("HuaweiCommonFinger", strategy.getName());
        List<Integer> progress = new ArrayList<>();
        ProgressReporter.setListener(progress::add);
        List<String> actions = new ArrayList<>();

        boolean done = strategy.execute(app, (status, stage, extra) ->
                actions.add(status + "/" + stage + " " + extra.get("errorMsg")));

        assertFalse(done);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        assertEquals("[20]", progress.toString());
        assertEquals("[0/2 应用和服务 错误]", actions.toString());
    }
}
