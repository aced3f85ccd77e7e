/*
 * On creation it loads the experiment config into a static field, and it finishes at once when
 * there is no launching intent or no config. The "type" extra, which defaults to 0, decides
 * teardown: only a type-0 launch clears the shared config in onDestroy.
 */
package xmg.mobilebase.ai.sdk.console.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import experiment.ExperimentManager;
import config.ExperimentConfig;

public class AiMainActivity extends FragmentActivity {
    private int launchType;
    /**
     * Static, so every instance shares it and it outlives a single activity; each onCreate
     * overwrites it.
     */
    private static ExperimentConfig aiControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aiControl = ExperimentManager.getConfig();

        Intent intent = getIntent();
        if (intent == null || aiControl == null) {
            finish();
            return;
        }
        launchType = intent.getIntExtra("type", 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launchType == 0) {
            aiControl = null;
        }

    }

}
