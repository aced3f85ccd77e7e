package xmg.mobilebase.ai;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import xmg.mobilebase.ai.sdk.console.ui.AiMainActivity;

/**
 * The old AI SDK's debug console: it opens on the experiment config the SDK is run with and stays
 * open for the launch type it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AiMainActivityTest {

    @Test
    public void consoleOpensWithExperimentConfig() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AiMainActivity> console = Robolectric.buildActivity(AiMainActivity.class,
                new Intent(app, AiMainActivity.class).putExtra("type", 2)).create().start().resume();
        assertFalse(console.get().isFinishing());
        console.pause().stop().destroy();
    }
}
